/*
 * Holds a fixed French-to-Arabic table for the TV and IPTV screen texts. AndroidBackend.raw
 * serialises it entry by entry into the web pages, next to the English table from EnTv. Each key
 * must equal the French source string exactly, including punctuation, arrows and line breaks, or
 * that text gets no Arabic match.
 */
package com.pelvitra.camview

/**
 * Traductions arabes des textes TV.
 * Les clés reprennent exactement le français source.
 */
object ArTv {
    val map: Map<String, String> = mapOf(
        "Ajoutez l'abonnement IPTV du client (lien M3U ou compte Xtream) pour mélanger TV et caméras. Uniquement des sources légales." to
                "أضف اشتراك IPTV الخاص بالعميل (رابط M3U أو حساب Xtream) للجمع بين التلفاز والكاميرات. مصادر قانونية فقط.",
        "Cha\u00eenes IPTV, sources HDMI de la TV" to "قنوات IPTV، مصادر HDMI للتلفاز",
        "Cha\u00eenes TV par Internet (IPTV)" to "قنوات التلفاز عبر الإنترنت (IPTV)",
        "Compte Xtream" to "حساب Xtream",
        "Compte Xtream (serveur, identifiant, mot de passe)" to "حساب Xtream (الخادم، اسم المستخدم، كلمة المرور)",
        "Format des flux Xtream" to "صيغة بث Xtream",
        "HLS (.m3u8, recommand\u00e9)" to "HLS (.m3u8، مستحسن)",
        "HLS (.m3u8, secours)" to "HLS (.m3u8، احتياطي)",
        "Lien M3U" to "رابط M3U",
        "Lien M3U (adresse de la liste)" to "رابط M3U (عنوان القائمة)",
        "Source M3U ou Xtream, mise \u00e0 jour, format" to "مصدر M3U أو Xtream، التحديث، الصيغة",
        "Aucune chaîne. Configurez un lien M3U ou un compte Xtream (abonnement légal) dans ⚙ Paramètres → TV en direct." to "لا توجد قنوات. أعِدّ رابط M3U أو حساب Xtream (اشتراك قانوني) من ⚙ الإعدادات ← التلفاز المباشر.",
        "Ce fichier n'est pas une liste M3U" to "هذا الملف ليس قائمة M3U",
        "Aucune source TV configur\u00e9e.\nParam\u00e8tres → T\u00e9l\u00e9vision (lien M3U ou compte Xtream),\nou depuis le t\u00e9l\u00e9phone : QR code de l'\u00e9cran Param\u00e8tres." to "لا يوجد مصدر تلفاز.\nالإعدادات ← التلفاز المباشر (رابط M3U أو حساب Xtream)،\nأو من الهاتف: رمز QR في شاشة الإعدادات.",
        "Fichier M3U" to "ملف M3U",
        "Fichier M3U envoy\u00e9 depuis le t\u00e9l\u00e9phone" to "ملف M3U مُرسل من الهاتف",
        "Alertes vid\u00e9o (carte par-dessus YouTube, IPTV\u2026)" to "تنبيهات الفيديو (بطاقة فوق YouTube وIPTV…)",
        "Saisir l'abonnement IPTV depuis le t\u00e9l\u00e9phone : scannez ce code (m\u00eame Wi-Fi). Uniquement des sources l\u00e9gales." to "أدخلوا اشتراك IPTV من الهاتف: امسحوا هذا الرمز (نفس شبكة Wi-Fi). مصادر قانونية فقط.",
        "Scannez ce code avec le t\u00e9l\u00e9phone (m\u00eame Wi-Fi) pour saisir l'abonnement IPTV (lien M3U ou compte Xtream). Uniquement des sources l\u00e9gales." to "امسحوا هذا الرمز بالهاتف (نفس شبكة Wi-Fi) لإدخال اشتراك IPTV (رابط M3U أو حساب Xtream). مصادر قانونية فقط.",
        "Scannez le QR code de l'\u00e9cran Param\u00e8tres avec votre t\u00e9l\u00e9phone : rubrique \u00ab T\u00e9l\u00e9vision \u00bb \u2192 Envoyer un fichier M3U." to "امسح رمز QR في شاشة الإعدادات بهاتفك: قسم «التلفاز المباشر» ← إرسال ملف M3U.",
    )
}
