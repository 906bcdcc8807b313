/*
 * Localizes user-facing text into Turkmen, Russian or English and keeps the chosen language in
 * shared preferences under "lang", with its origin under "lang_src". init picks the starting
 * language once per process, fromIp may later replace it, and set records a manual choice. Every
 * lookup (t, country, months, pickName) reads the single volatile lang field, so a change applies
 * to the next lookup without any refresh step. Both tables store their rows in the order tk, ru,
 * en, and t and country map any lang value other than "tk" or "en" to the Russian column.
 */
package org.zendetro.x

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale
import org.json.JSONObject

/**
 * 3 dilli ýazgylar: tk, ru, en (beýleki ählisi ru ýazgysyny alýar).
 * Dil telefonyň SIM/tor ýurdundan kesgitlenýär − sazlamalarda gol bilen üýtgedilýär.
 *
 * Server adlary hem şu diller boýunça: backend ýa ýönekeý hatary iberýär
 * ýa-da {"tk":…,"en":…,"ru":…} — [pickName] şol görnüşleriň islendigini
 * şu dile öwürýär.
 */
object L {
    @Volatile var lang: String = "ru"   // "tk" | "en" | "ru"

    // MDH ýurtlary − rus dili
    private val cisCodes = setOf("RU", "BY", "KZ", "KG", "UZ", "TJ", "AM", "AZ", "MD")

    /** ISO ýurt koderinden dil: TM → tk, MDH → ru, beýleki ählisi → en. */
    fun byCountry(cc: String): String? {
        // Locale.ROOT keeps the upper-casing independent of the device locale, so "tm" and "TM"
        // match the same way on every phone.
        val c = cc.uppercase(Locale.ROOT)
        // Any non-empty code gives a language: "tm" → "tk", "kz" → "ru", "de" or even an unknown
        // "xx" → "en". Only the empty string gives null, and callers use that null to mean "no
        // country known".
        return when {
            c.isEmpty() -> null
            c == "TM" -> "tk"
            c in cisCodes -> "ru"
            else -> "en"
        }
    }

    /** Başlangyç dili: saklanan → SIM/tor ýurty → telefon dili → bolmasa en. */
    fun init(ctx: Context) {
        // Reads and writes go to the preferences returned by Brain.prefs, and fromIp and set write
        // to the same "lang" and "lang_src" keys.
        val p = Brain.prefs(ctx)
        // The return inside let exits init itself, so a stored language wins outright and the
        // stored lang_src stays as it is.
        p.getString("lang", null)?.let { lang = it; return }
        // The safe cast gives null when the telephony service is unavailable, and the ?. chains
        // below then fall through to an empty country code.
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The SIM country is tried first, and the network country is used only when the SIM value
        // is null or empty. orEmpty turns a missing network value into "" so byCountry still gets
        // a String.
        val cc = tm?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: tm?.networkCountryIso.orEmpty()
        // A non-null result means some country was known. Because byCountry maps every non-empty
        // code to a language, the source is recorded as "sim" whenever either ISO value was
        // non-empty, even when the network code was the one used.
        val fromCc = byCountry(cc)
        // This fallback runs only when both ISO values were empty. A device locale of "tk" or "ru"
        // keeps that language, and anything else, such as "de", gives "en". The result is then
        // saved so later starts skip this detection.
        lang = fromCc
            ?: when (Locale.getDefault().language) {
                "tk" -> "tk"; "ru" -> "ru"
                else -> "en"
            }
        // "sim" bolsa, IP-den awtomatik üýtgetmeýäris
        p.edit().putString("lang", lang)
            .putString("lang_src", if (fromCc != null) "sim" else "phone").apply()
    }

    /**
     * IP ýurdundan dil geňeşi: diňe eger dil şu wagta çenli TELEFON dilinden
     * gelen bolsa we IP başga dilde bolsa.
     * Gol bilen saýlanan dile hiç haçan degişilmeýär. Täze dil bilen true.
     */
    fun fromIp(ctx: Context, cc: String): Boolean {
        // The caller supplies the country, for example one derived from the public IP. This method
        // only turns it into a language and decides whether to apply it.
        val p = Brain.prefs(ctx)
        // An empty code gives null from byCountry, so the method returns false and changes
        // nothing.
        val newLang = byCountry(cc) ?: return false
        // A missing lang_src counts as "phone". Sources "sim", "ip" and "user" all block the
        // switch, and so does the case where the IP language already matches. Example: lang "en"
        // from the phone locale, cc "KZ" → "ru" differs, so the language switches. A later call
        // with "TM" then sees "ip" and returns false.
        if (p.getString("lang_src", "phone") == "phone" && newLang != lang) {
            lang = newLang
            // Writing "ip" as the source makes this a one-time switch: later fromIp calls are
            // refused. apply() stores the change in memory at once and writes it to disk in the
            // background.
            p.edit().putString("lang", lang).putString("lang_src", "ip").apply()
            return true
        }
        // False covers both a refused switch and an IP language equal to the current one, so the
        // caller cannot tell these two cases apart.
        return false
    }

    /**
     * Stores the manual choice without checking l against "tk", "ru" or "en".
     */
    fun set(ctx: Context, l: String) {
        lang = l
        // Source "user" makes fromIp refuse every later IP switch. init reads "lang" first, so the
        // next start restores l instead of detecting the language again.
        Brain.prefs(ctx).edit().putString("lang", l).putString("lang_src", "user").apply()
    }

    /** t("key") ýa-da t("key", arg) — %s/%d goýulýar. Ýok açar adynyň özi yza gaýtýar. */
    fun t(k: String, vararg a: Any?): String {
        // An unknown key gives back the key itself, so a missing entry shows up on screen as its
        // key name and does not throw.
        val row = S[k] ?: return k
        // Column order is tk, ru, en. Any lang other than "tk" or "en" falls to index 1, the
        // Russian text.
        val s = when (lang) { "tk" -> row[0]; "en" -> row[2]; else -> row[1] }
        // Placeholders are filled only when arguments are passed, so t("upd_dl") without an
        // argument returns the pattern with "%d%%" unchanged. Locale.US keeps digits and
        // separators in ASCII form whatever the language. Example: lang "en", t("ad_btn", 5) →
        // "Watch ad +5 min". As with any String.format call, too few arguments or a wrong type,
        // such as a String for %d, throws.
        return if (a.isEmpty()) s else String.format(Locale.US, s, *a)
    }

    /** Aý sanyný dile görä söz bilen: "3 aý" / "3 months" / "3 месяца"/"3 месяцев". */
    fun months(n: Int): String = when (lang) {
        "tk" -> "$n aý"
        "en" -> if (n == 1) "1 month" else "$n months"
        else -> {
            // Russian plurals depend on the last digit and the last two digits. Kotlin's % keeps
            // the sign, so a negative n such as -1 gets m10 = -1 and takes the "месяцев" form.
            val m10 = n % 10; val m100 = n % 100
            when {
                // Last digit 1, except in the teens: 1 and 21 → "месяц", but 11 → "месяцев".
                m10 == 1 && m100 != 11 -> "$n месяц"
                // Last digit 2 to 4, except 12 to 14: 3 and 22 → "месяца", but 13 → "месяцев".
                // Every other value, including 0, 5 and 100, takes "месяцев".
                m10 in 2..4 && m100 !in 12..14 -> "$n месяца"
                else -> "$n месяцев"
            }
        }
    }

    /** ISO kod → şu dildäki ýurt ady ("" belli däl bolsa). */
    fun country(cc: String): String {
        // Upper-casing the input means "de" and "DE" both find Germany. A code with no row gives
        // "", so callers get an empty name and no exception.
        val row = COUNTRIES[cc.uppercase(Locale.ROOT)] ?: return ""
        // Uses the same column rule as t: "tk" → index 0, "en" → index 2, any other lang →
        // Russian.
        return when (lang) { "tk" -> row[0]; "en" -> row[2]; else -> row[1] }
    }

    /**
     * Giriş adyny şu dile öwürýär. {"tk":…} görnüşi bolsa dile görä saýlanýar,
     * ýok bolsa ru, soňra en. Boş ýa-da nädogry JSON bolsa "".
     */
    fun pickName(display: String): String {
        // Whitespace around the input is dropped first, so a plain name is also returned trimmed.
        val d = display.trim()
        // An input that is empty or only spaces gives "" before any parsing.
        if (d.isEmpty()) return ""
        // Only input starting with "{" is parsed as JSON. Anything else, including a name with no
        // braces at all, passes through unchanged.
        if (!d.startsWith("{")) return d               // ýönekeý tekst: üýtgetmeýäris
        // Any parse failure, for example "{abc", is caught below and gives "", so a broken server
        // name shows as blank and does not throw.
        return try {
            val o = JSONObject(d)
            // optString returns "" for a missing key and converts a non-string value to its text,
            // and takeIf turns "" into null so the next fallback runs. The order is the current
            // language, then "ru", then "en". Example: lang "tk" with
            // {"ru":"Германия","en":"Germany"} → "Германия". If "en" is also missing, the result
            // is "".
            o.optString(lang).takeIf { it.isNotEmpty() }
                ?: o.optString("ru").takeIf { it.isNotEmpty() }
                ?: o.optString("en")
        } catch (e: Exception) { "" }
    }

    // [tk, ru, en]
    private val S: Map<String, Array<String>> = mapOf(
        "global" to arrayOf("Umumy", "Глобальный", "Global"),
        "n_stop" to arrayOf("Öçür", "Отключить", "Disconnect"),
        "n_re" to arrayOf("Täzeden birikdir", "Переподключить", "Reconnect"),
        "n_wait" to arrayOf("Birikdirilýär…", "Подключение…", "Connecting…"),
        "tile_on" to arrayOf("Birikdirildi", "Подключено", "Connected"),
        "tile_off" to arrayOf("Öçük", "Выключено", "Off"),
        "auto" to arrayOf("Awto · iň gowy ýerleşiş", "Авто · лучшая локация", "Auto · best location"),
        "auto_short" to arrayOf("Awto", "Авто", "Auto"),
        "pubg" to arrayOf("Oýun tertibi · reklamasyz", "Игровой режим · без рекламы", "Gaming mode · no ads"),
        "connect" to arrayOf("BIRIKDIR", "ПОДКЛЮЧИТЬ", "CONNECT"),
        "disconnect" to arrayOf("BIRIKMÄNI KES", "ОТКЛЮЧИТЬ", "DISCONNECT"),
        "connecting_btn" to arrayOf("BIRIKDIRILÝÄR…", "ПОДКЛЮЧАЮ…", "CONNECTING…"),
        "only_vip" to arrayOf("DIŇE VIP", "ТОЛЬКО VIP", "VIP ONLY"),
        "st_off" to arrayOf("Birikdirilmedik", "Не подключено", "Not connected"),
        "st_off_sub" to arrayOf("Düwmä basyň", "Нажмите на кнопку", "Tap the button"),
        "st_on" to arrayOf("Birikdirildi", "Подключено", "Connected"),
        "st_connecting" to arrayOf("Birikdirilýär…", "Подключаю…", "Connecting…"),
        "st_settings" to arrayOf("Sazlamalar alynýar…", "Получаю настройки…", "Getting settings…"),
        "st_update" to arrayOf("Giriş nokatlary täzelenýär…", "Обновляю входы…", "Updating entries…"),
        "st_revoked" to arrayOf("Birikme kesildi: başga VPN açyldy",
            "Отключено: включён другой VPN", "Off: another VPN took over"),
        "need_consent" to arrayOf("VPN rugsady başga programma berlen — «Birikdir» düwmesine basyň we rugsat beriň",
            "Разрешение VPN у другого приложения — нажмите «Подключить» и разрешите",
            "Another app holds the VPN permission — tap Connect and allow"),
        "no_perm" to arrayOf("VPN üçin rugsat ýok. Başga VPN hemişe açyk goýlan bolsa, Sazlamalar → VPN bölüminde şol sazlamany öçüriň",
            "Нет разрешения на VPN. Если другой VPN стоит «постоянным» — выключите это в Настройках → VPN",
            "No VPN permission. If another VPN is set as always-on, turn that off in Settings → VPN"),
        "no_brain" to arrayOf("Serwer bilen aragatnaşyk ýok: %s",
            "Нет связи с сервером: %s", "No connection to the server: %s"),
        "err" to arrayOf("Ýalňyşlyk: %s", "Ошибка: %s", "Error: %s"),
        // ── Mugt wagt
        "free_left" to arrayOf("Free · galan wagt", "Free · осталось", "Free · left"),
        "free_none" to arrayOf("Free · wagt gutardy", "Free · время вышло", "Free · time is up"),
        "free_need_ad" to arrayOf("Free: ilki reklama tomaşa ediň", "Free: сначала посмотрите рекламу", "Free: watch an ad first"),
        "ad_btn" to arrayOf("Reklama +%d min", "Реклама +%d мин", "Watch ad +%d min"),
        "ad_step" to arrayOf(" (wideo %d / %d)", " (ролик %d из %d)", " (%d of %d)"),
        "ad_wait" to arrayOf("Reklama…", "Реклама…", "Ad…"),
        // ── Wagt gutarýandaky ýatlatma
        "remind_chan" to arrayOf("Wagt gutarýar", "Время заканчивается", "Time running out"),
        "remind_title" to arrayOf("⏳ %d min galdy", "⏳ Осталось %d мин", "⏳ %d min left"),
        "remind_body" to arrayOf("Häzir wideo görüň: +%d min, internet kesilmez",
            "Посмотри ролик сейчас: +%d мин, интернет не прервётся",
            "Watch a video now: +%d min, no disconnect"),
        "ad_err" to arrayOf("Reklama: %s", "Реклама: %s", "Ad: %s"),
        // ── Oýun — VIP tertibi
        "game_title" to arrayOf("Oýun — VIP tertibi", "Game — режим VIP", "Game — VIP mode"),
        "game_sub" to arrayOf("Oýun üçin · reklamasyz", "Игровой, без рекламы", "For games, no ads"),
        "perks" to arrayOf("Reklamasyz · wagt çäksiz · Oýun + Umumy",
            "Без рекламы · без таймера · Игровой + Глобальный",
            "No ads · no timer · Game + Global"),
        "get_vip" to arrayOf("VIP al", "Получить VIP", "Get VIP"),
        "vip_until" to arrayOf("VIP · %s çenli", "VIP · до %s", "VIP · until %s"),
        // ── Ping
        "ping_ms" to arrayOf("Ping %s ms", "Пинг %s мс", "Ping %s ms"),
        "ping_none" to arrayOf("Ping —", "Пинг —", "Ping —"),
        "ping_wait" to arrayOf("Ping …", "Пинг …", "Ping …"),
        "mode_off_first" to arrayOf("Ilki VPN-i öçüriň", "Сначала отключитесь", "Disconnect first"),
        "forever" to arrayOf("möhletsiz", "бессрочно", "no end"),
        "vip_forever" to arrayOf("VIP · möhletsiz", "VIP · бессрочно", "VIP · unlimited"),
        "extend" to arrayOf("Uzalt", "Продлить", "Extend"),
        // ── Paket saýlanmagy
        "sheet_sub" to arrayOf("Oýun + Umumy · doly tizlik · ähli ýerleşişler · reklamasyz · wagt çäksiz",
            "Игровой + Глобальный · полная скорость · все локации · без рекламы · без таймера",
            "Game + Global · full speed · all locations · no ads · no timer"),
        "per_month" to arrayOf("Aýda %s $", "%s $ в месяц", "%s $ a month"),
        "continue" to arrayOf("Dowam et · %s $", "Продолжить · %s $", "Continue · %s $"),
        // ── Açar
        "enter_code" to arrayOf("— kody giriziň —", "— ввести код —", "— enter a code —"),
        "have_key" to arrayOf("— açaryňyz eýýäm barmy? —", "— уже есть ключ? —", "— have a key? —"),
        "key_hint" to arrayOf("VIP açaryny giriziň…", "Введите ключ VIP…", "Enter a VIP key…"),
        "key_apply" to arrayOf("Ulan", "Применить", "Apply"),
        "key_check" to arrayOf("Açar barlanýar…", "Проверяю ключ…", "Checking the key…"),
        "key_happ" to arrayOf("Bu Happ salgysy, AE-X açary gerek",
            "Это ссылка Happ, а нужен ключ AE-X", "This is a Happ link, an AE-X key is needed"),
        "free_out_title" to arrayOf("Free wagty gutardy", "Free-время закончилось", "Free time is over"),
        "free_out_body" to arrayOf("VPN öçürildi. Wagt uzaldyň ýa-da VIP alyň",
            "VPN выключен. Продлите время или купите VIP", "VPN is off. Add time or get VIP"),
        "key_bad" to arrayOf("Açar tapylmady", "Ключ не найден", "Key not found"),
        "key_gone" to arrayOf("Açar pozuldy ýa-da öçürildi — Free açyldy",
            "Ключ удалён или отключён — включён Free", "Key deleted or disabled — Free is on"),
        "key_expired" to arrayOf("Açaryň möhleti gutardy (%s)", "Срок ключа закончился (%s)", "The key has expired (%s)"),
        // ── Töleg
        "pay_title" to arrayOf("Töleg · %s · %s $", "Оплата · %s · %s $", "Payment · %s · %s $"),
        "pay_sub" to arrayOf("Tölegden soň VIP bu telefonda awtomatik açylar — açar girizmek gerek däl",
            "После оплаты VIP включится на этом телефоне сам — ключ вводить не нужно",
            "After payment VIP turns on on this phone by itself — no key needed"),
        "pay_tg" to arrayOf("Telegram arkaly töle", "Оплатить через Telegram", "Pay via Telegram"),
        "pay_card" to arrayOf("Programmada kart ýa-da kripto bilen töle", "Картой / криптой в приложении", "Card / crypto in the app"),
        "soon" to arrayOf("Basym", "скоро", "soon"),
        "pay_open" to arrayOf("Töleg sahypasy açylýar…", "Открываю оплату…", "Opening payment…"),
        "pay_wait" to arrayOf("Tölege garaşylýar · sargyt %s\nVIP awtomatik açylar",
            "Ждём оплату · заказ %s\nVIP включится сам", "Waiting for payment · order %s\nVIP will turn on by itself"),
        "pay_reopen" to arrayOf("Töleg sahypasyny aç", "Открыть оплату", "Open payment"),
        "no_tg" to arrayOf("Telegram tapylmady", "Telegram не найден", "Telegram not found"),
        "play_na" to arrayOf("Google Play bilen töleg häzir elýeterli däl · soňrak synanyşyň",
            "Оплата через Google Play сейчас недоступна · попробуйте позже",
            "Google Play payment is not available right now · try again later"),
        "play_pending" to arrayOf("Töleg barlanýar · tassyklanandan soň VIP özi açylar",
            "Платёж обрабатывается · VIP включится сам после подтверждения",
            "Payment is processing · VIP turns on by itself once confirmed"),
        "vip_on" to arrayOf("VIP açyldy · %s çenli", "VIP включён · до %s", "VIP is on · until %s"),
        // ── Ýerleşiş
        "loc_title" to arrayOf("Ýerleşiş", "Локация", "Location"),
        "no_game" to arrayOf("Abunalygyňyzda Oýun üçin ýerleşişler ýok",
            "В подписке нет Game-локаций", "No Game locations"),
        // ── Oýun saýlanmagy
        "back" to arrayOf("← Yza", "← Назад", "← Back"),
        "game" to arrayOf("Oýun", "Игровой", "Game"),
        "no_pubg" to arrayOf("Oýun gurnalmadyk (PUBG, Clash of Clans, eFootball…)",
            "Не установлено ни одной игры (PUBG, Clash of Clans, eFootball…)",
            "No game installed (PUBG, Clash of Clans, eFootball…)"),
        // ── Reklama
        "ad_noload" to arrayOf("Reklama ýüklenmedi: %s",
            "Реклама не загрузилась: %s", "The ad did not load: %s"),
        "ad_noshow" to arrayOf("Reklama görkezilmedi: %s",
            "Реклама не показалась: %s", "The ad was not shown: %s"),
        "ad_stage" to arrayOf("Reklama: diňe AE-X birikýär…",
            "Реклама: подключаю только AE-X…", "Ad: connecting AE-X only…"),
        "ad_loading" to arrayOf("Wideo ýüklenýär…", "Загружаю ролик…", "Loading the video…"),
        "ad_confirm" to arrayOf("Baýrak tassyklanýar…", "Подтверждаю награду…", "Confirming the reward…"),
        "ad_noconfirm" to arrayOf("Baýrak tassyklanmady — wagt goşulmady",
            "Награда не подтверждена — время не начислено", "The reward was not confirmed — no time added"),
        "ads_none" to arrayOf("Häzir reklama ýok", "Сейчас рекламы нет", "No ads right now"),
        "ads_day_over" to arrayOf("Şu günlük reklama gutardy — ertir synanyşyň",
            "На сегодня реклама закончилась — загляните завтра", "No more ads today — come back tomorrow"),
        "ad_nonet" to arrayOf("Reklama üçin baglanyşyk ýok — soňrak synanyşyň",
            "Нет связи для рекламы — попробуйте позже", "No connection for the ad — try later"),
        "ad_closed" to arrayOf("Reklama wagtyndan öň ýapyldy",
            "Реклама закрыта раньше времени", "The ad was closed too early"),
        "free_bank" to arrayOf("Free · ätiýaç wagt", "Free · в запасе", "Free · saved"),
        "g_std" to arrayOf("Adaty", "Обычный", "Standard"),
        "auto_title" to arrayOf("Awto", "Авто", "Auto"),
        // ── Çagyryş
        "invite" to arrayOf("Dostuňy çagyr", "Пригласить друга", "Invite a friend"),
        "inv_sub" to arrayOf("Dostuň seniň salgylanmaň bilen gurnasa — ikiňiz hem sowgat alarsyňyz",
            "Друг ставит приложение по твоей ссылке — подарок получаете оба",
            "Your friend installs with your link — you both get a gift"),
        "inv_friend" to arrayOf("Dostuňa: %s", "Другу: %s", "Your friend: %s"),
        "inv_you" to arrayOf("Saňa: %s (dostuň birikende)", "Тебе: %s (когда друг подключится)",
            "You: %s (when your friend connects)"),
        "inv_code" to arrayOf("Seniň koduň", "Твой код", "Your code"),
        "share" to arrayOf("Paýlaş", "Поделиться", "Share"),
        "copy" to arrayOf("Göçür", "Скопировать", "Copy"),
        "copied" to arrayOf("Göçürildi", "Скопировано", "Copied"),
        "inv_stats" to arrayOf("Gelen: %s · sowgat: %s", "Пришло: %s · подарков: %s", "Joined: %s · gifts: %s"),
        "friend_code" to arrayOf("Dostuňyň kody barmy?", "Есть код друга?", "Have a friend's code?"),
        "apply" to arrayOf("Ulan", "Применить", "Apply"),
        "ref_got" to arrayOf("Dostuň kody kabul edildi: %s", "Код друга принят: %s", "Friend's code accepted: %s"),
        "ref_off" to arrayOf("Häzir çagyryş ýapyk", "Приглашения сейчас выключены", "Invites are off right now"),
        "vip_back" to arrayOf("VIP dikeldildi", "VIP восстановлен", "VIP restored"),
        "share_text" to arrayOf("AE-X VPN — çalt we ygtybarly. Meniň salgylanmam bilen gurna we sowgat al: %s",
            "AE-X VPN — быстрый и надёжный. Ставь по моей ссылке и получи подарок: %s",
            "AE-X VPN — fast and reliable. Install with my link and get a gift: %s"),
        "news_chan" to arrayOf("Habarlar", "Новости", "News"),
        "news_open" to arrayOf("Aç", "Открыть", "Open"),
        // ── Awto-täzelemek
        "upd_title" to arrayOf("Täze wersiýa bar", "Доступна новая версия", "A new version is available"),
        "upd_btn" to arrayOf("Täzele", "Обновить", "Update"),
        "upd_later" to arrayOf("Soňra", "Позже", "Later"),
        "upd_dl" to arrayOf("Ýüklenýär… %d%%", "Загрузка… %d%%", "Downloading… %d%%"),
        "upd_perm" to arrayOf("Bir gezek: AE-X üçin «Bu çeşmeden gurnamaga rugsat» açyň we yza dolanyň",
            "Один раз: включите для AE-X «Разрешить установку из этого источника» и вернитесь назад",
            "Once: turn on «Allow from this source» for AE-X and come back"),
        "upd_perm_btn" to arrayOf("Sazlamalary aç", "Открыть настройки", "Open settings"),
        "upd_bad" to arrayOf("Faýl zaýalandy, täzeden synanyşyň", "Файл повреждён, попробуйте ещё раз",
            "The file is damaged, try again"),
        "upd_fail" to arrayOf("Ýüklenmedi: %s", "Не загрузилось: %s", "Download failed: %s"),
        "upd_again" to arrayOf("Gaýtadan", "Ещё раз", "Retry"),
        // ── Mejbury täzelemek
        "upd_force_title" to arrayOf("Programmany täzeläň", "Нужно обновить приложение", "Please update the app"),
        "upd_force_text" to arrayOf("Bu wersiýa köneldi. Dowam etmek üçin AE-X-i täzeläň.",
            "Эта версия устарела. Обновите AE-X, чтобы продолжить.",
            "This version is out of date. Update AE-X to go on."),
        // ── VIP gutaranda
        "xv_title" to arrayOf("Siziň VIP-iňiz gutardy", "Ваш VIP закончился", "Your VIP has ended"),
        "xv_text" to arrayOf("Bu telefonda reklamaly mugt režim indi ýok. VIP-i uzaldyň ýa-da satyn alyň, ýa-da täze açar giriziň — şol bada işlär.",
            "Бесплатный режим с рекламой на этом телефоне больше недоступен. Продлите или купите VIP либо введите новый ключ — заработает сразу.",
            "The free mode with ads is no longer available on this phone. Extend or buy VIP, or enter a new key — it works at once."),
        "xv_text_grace" to arrayOf("VIP-iňiz gutardy. Elýeterliligi ýitirmezlik üçin uzaldyň: reklamaly mugt režim diňe %s çenli.",
            "VIP закончился. Продлите, чтобы не потерять доступ: бесплатный режим с рекламой — только до %s.",
            "Your VIP has ended. Extend it to keep access: the free mode with ads is only until %s."),
        "xv_buy" to arrayOf("VIP satyn al", "Купить VIP", "Buy VIP"),
        "xv_key" to arrayOf("Açar girizmek", "Ввести ключ", "Enter a key"),
        "xv_support" to arrayOf("Goldawa / dilere ýazmak", "Написать в поддержку / дилеру", "Contact support / dealer"),
        // ── Mugt rejim bar bolanda status setirleri
        "xv_grace" to arrayOf("VIP gutardy — uzaldyň. Mugt režim %s çenli", "VIP закончился — продлите. Free до %s", "VIP has ended — extend it. Free until %s"),
        "xv_free" to arrayOf("Häzirlikçe mugt (reklamaly) — %s çenli", "Пока бесплатно (с рекламой) — до %s", "Free with ads for now — until %s"),
        "upd_none" to arrayOf("Täze wersiýa entek ýok, birazdan synanyşyň", "Новая версия пока недоступна, попробуйте чуть позже", "No new version yet, try again a bit later"),
        // ── Awto
        "auto_sub" to arrayOf("Iň gowy ýerleşiş awtomatik saýlanýar", "лучшая локация выбирается сама", "the best location is picked for you"),
        "st_search" to arrayOf("Iň gowy serwer gözlenýär…", "Ищем лучший сервер…", "Finding the best server…"),
        "st_noway" to arrayOf("Serwer jogap bermeýär — başgasyny gözleýäris…", "Сервер не отвечает — ищем другой…", "No answer from the server — trying another…"),
        "game_ru" to arrayOf("oýunlar", "игры", "games"),
    )

    /**
     * Keys are upper-case ISO codes because country() upper-cases its input before the lookup. A
     * lower-case key here would never be found. Rows follow the same tk, ru, en column order as S.
     */
    private val COUNTRIES: Map<String, Array<String>> = mapOf(
        "FR" to arrayOf("Fransiýa", "Франция", "France"),
        "FI" to arrayOf("Finlýandiýa", "Финляндия", "Finland"),
        "DE" to arrayOf("Germaniýa", "Германия", "Germany"),
        "CZ" to arrayOf("Çehiýa", "Чехия", "Czechia"),
        "RU" to arrayOf("Russiýa", "Россия", "Russia"),
        "NL" to arrayOf("Niderlandlar", "Нидерланды", "Netherlands"),
        "PL" to arrayOf("Polşa", "Польша", "Poland"),
        "SE" to arrayOf("Şwesiýa", "Швеция", "Sweden"),
        "AT" to arrayOf("Awstriýa", "Австрия", "Austria"),
        "CH" to arrayOf("Şweýsariýa", "Швейцария", "Switzerland"),
        "GB" to arrayOf("Beýik Britaniýa", "Великобритания", "United Kingdom"),
        "IT" to arrayOf("Italiýa", "Италия", "Italy"),
        "ES" to arrayOf("Ispaniýa", "Испания", "Spain"),
        "TR" to arrayOf("Türkiýe", "Турция", "Türkiye"),
        "US" to arrayOf("ABŞ", "США", "USA"),
        "KZ" to arrayOf("Gazagystan", "Казахстан", "Kazakhstan"),
        "AE" to arrayOf("BAE", "ОАЭ", "UAE"),
        "LT" to arrayOf("Litwa", "Литва", "Lithuania"),
        "LV" to arrayOf("Latwiýa", "Латвия", "Latvia"),
        "EE" to arrayOf("Estoniýa", "Эстония", "Estonia"),
        "RO" to arrayOf("Rumyniýa", "Румыния", "Romania"),
        "BG" to arrayOf("Bolgariýa", "Болгария", "Bulgaria"),
        "HU" to arrayOf("Wengriýa", "Венгрия", "Hungary"),
        "NO" to arrayOf("Norwegiýa", "Норвегия", "Norway"),
        "DK" to arrayOf("Daniýa", "Дания", "Denmark"),
        "SG" to arrayOf("Singapur", "Сингапур", "Singapore"),
        "JP" to arrayOf("Ýaponiýa", "Япония", "Japan"),
        "AM" to arrayOf("Ermenistan", "Армения", "Armenia"),
        "GE" to arrayOf("Gruziýa", "Грузия", "Georgia"),
        "IR" to arrayOf("Eýran", "Иран", "Iran"),
    )
}
