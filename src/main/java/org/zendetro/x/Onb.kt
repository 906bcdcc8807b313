/*
 * Builds the first-run flow as full-screen dialogs (a paged onboarding, a single consent page, or
 * a standalone VPN permission disclosure) and bottom sheets for about, help and app reset, with
 * every view made in code. Progress is kept in the preferences from Brain.prefs: the current page
 * is saved on each step so an interrupted run resumes there, and finish marks the flow done so
 * needed() turns false. The VPN step hands control to the system consent screen and parks the next
 * step in afterVpn, which only runs once vpnResult is called. The active flag is set while a
 * full-screen screen is up and cleared by its closing paths, and dlg lets a new show dismiss the
 * dialog it replaced. All text goes through t at draw time, so redrawing after a language change
 * re-translates the screen.
 */
package org.zendetro.x

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/** Первый запуск: онбординг, экран раскрытия VPN-разрешения либо один экран согласия; плюс листы «О приложении» и «Помощь». */
object Onb {
    /**
     * Stored as an int and compared with < 1 in needed(), so a missing key or 0 means the flow is
     * still owed. finish writes 1.
     */
    private const val DONE = "onb_done"       // 1 - онбординг пройден
    /**
     * Holds an index into show's pages list, not a slide id. It is clamped when read, so an
     * out-of-range value cannot index past the list.
     */
    private const val PAGE = "onb_page"       // С какого слайда продолжить
    /**
     * Boolean set when the user gets past the VPN explanation with Allow, Later or Next. discDone
     * reads it with default false.
     */
    private const val DISC = "vpn_disc"
    /**
     * Request code for the system VPN consent activity. vpnResult only runs a continuation stored
     * while that request is pending, so the slides advance only when this result is routed to
     * vpnResult.
     */
    const val REQ_VPN = 9
    /**
     * Volatile, so a read on any thread sees the latest write. It is set true when show or
     * disclosure opens and false when they close through their finish, next, later or back paths.
     */
    @Volatile var active = false

    /**
     * Dialog opened by show. It is kept so the next show can dismiss it first, and finish clears
     * it.
     */
    private var dlg: Dialog? = null
    /**
     * Continuation held between startActivityForResult and vpnResult. vpnResult clears it before
     * calling it, so it runs at most once per request.
     */
    private var afterVpn: (() -> Unit)? = null
    /**
     * Used both as the visible label in the about and help sheets and as the mailto target.
     */
    const val MAIL = "support@vendor.example"

    /** Сайт под язык: для ru и tk добавляет ru/ или tk/, иначе корень */
    fun site(page: String = ""): String {
        // Only "ru" and "tk" get a subfolder. Any other value of L.lang, "en" included, uses the
        // root, so page "terms" ends up under ru/terms for ru and under terms for en.
        val d = if (L.lang == "ru") "ru/" else if (L.lang == "tk") "tk/" else ""
        return "https://vendor.example/$d$page"
    }

    /** Есть ли следы прежнего состояния (язык, ключ, подписка) */
    fun existing(ctx: Context): Boolean {
        val p = Brain.prefs(ctx)
        // Only the presence of these keys is checked, not their values. A single one of them is
        // enough to return true.
        return p.contains("lang") || p.contains("key") || p.contains("free_key") || p.contains("last_sub")
    }
    /**
     * A missing key reads as 0, so a fresh install or cleared prefs reports that onboarding is
     * needed.
     */
    fun needed(ctx: Context) = Brain.prefs(ctx).getInt(DONE, 0) < 1
    /**
     * False until one of the paths that write DISC has run.
     */
    fun discDone(ctx: Context) = Brain.prefs(ctx).getBoolean(DISC, false)

    // Тексты на трёх языках (tk, ru, en; язык интерфейса L.lang); ключи см. в вызовах t()
    private val strings = mapOf(
        "skip" to arrayOf("Geç","Пропустить","Skip"),
        "next" to arrayOf("Dowam et","Далее","Next"),
        "later" to arrayOf("Soňra","Позже","Later"),
        "allow" to arrayOf("Rugsat ber","Разрешить","Allow"),
        "start" to arrayOf("Kabul et we başla","Принять и начать","Accept and start"),
        "ok" to arrayOf("Düşnükli","Понятно","Got it"),
        "p1" to arrayOf("Siziň gizlinligiňiz","Ваша приватность","Your privacy"),
        "p1s" to arrayOf("AE-X siz barada mümkin boldugyça az bilmek üçin döredildi.","AE-X устроен так, чтобы знать о вас как можно меньше.","AE-X is built to know as little about you as possible."),
        "p1a" to arrayOf("Log ýok. Giren saýtlaryňyzyň, ulanan programmalaryňyzyň we DNS soraglaryňyzyň taryhyny saklamaýarys, trafigiňizi gözden geçirmeýäris.","Без логов. Мы не храним историю сайтов, приложений и DNS-запросов и не смотрим ваш трафик.","No logs. We do not keep the history of websites, apps or DNS queries and do not look into your traffic."),
        "p1b" to arrayOf("Diňe işlemek üçin zerur maglumatlary saklaýarys: giriş açary, enjamyň ID-si we modeli, VIP möhleti we trafigiň möçberi.","Храним только нужное для работы: ключ доступа, ID и модель устройства, срок VIP и объём трафика.","We keep only what the service needs: your access key, device ID and model, VIP expiry and traffic volume."),
        "p1c" to arrayOf("Maglumatlary satmaýarys we hiç kime bermeýäris. Free wersiýada mahabat — Google AdMob (jikme-jik Gizlinlik syýasatynda).","Не продаём и не передаём данные. Реклама во Free — Google AdMob (подробно — в Политике конфиденциальности).","We never sell or share your data. Ads in Free come from Google AdMob (see the Privacy Policy)."),
        "p2" to arrayOf("AE-X nähili işleýär","Как работает AE-X","How AE-X works"),
        "p2s" to arrayOf("Bir düwmä basyň — birikme taýýar.","Одна кнопка — и вы подключены.","One tap and you are connected."),
        "p2a" to arrayOf("Global — telefonyň ähli trafigi goralan tunel arkaly geçýär. Ýurt awtomatik saýlanýar ýa-da ony özüňiz saýlaýarsyňyz.","Global — весь телефон через защищённый туннель. Страна выбирается сама или вручную.","Global — the whole phone through a protected tunnel. The country is picked for you, or by you."),
        "p2b" to arrayOf("Game — oýunlar üçin gysga ugur we janly ping.","Game — короткий маршрут для игр и живой пинг.","Game — a short route for games with a live ping."),
        "p2c" to arrayOf("Free — gysga mahabata tomaşa etmek üçin berilýän wagt. VIP — mahabatsyz, ähli ýerler we Game.","Free — время за короткую рекламу. VIP — без рекламы, все локации и Game.","Free — time for a short ad. VIP — no ads, every location and Game."),
        "p3" to arrayOf("VPN rugsady","Разрешение VPN","VPN permission"),
        "p3s" to arrayOf("Ulgam rugsat soramazdan öň, onuň näme üçin gerekdigini gysgaça düşündirýäris.","До системного запроса — коротко, зачем оно нужно.","Before Android asks — why the app needs it."),
        "p3a" to arrayOf("Birikmäni şifrlemek üçin AE-X telefonda VPN döredýär. Android rugsat sorar — «OK» düwmesine basyň.","Чтобы шифровать подключение, AE-X создаёт VPN на телефоне. Android покажет «Запрос на подключение» — нажмите «OK».","To encrypt your connection, AE-X sets up a VPN on the phone. Android will show a «Connection request» — tap «OK»."),
        "p3b" to arrayOf("VPN açyk wagty internet trafigiňiz biziň serwerlerimiz arkaly geçýär. Onuň mazmunyny ýazga geçirmeýäris we gözden geçirmeýäris.","Пока VPN включён, интернет-трафик идёт через наши серверы. Мы не записываем и не смотрим его содержимое.","While the VPN is on, your internet traffic goes through our servers. We do not record or inspect its content."),
        "p3c" to arrayOf("Habarnama VPN-iň açykdygyny we Free wagtynyň näçe galandygyny görkezýär. Ony sazlamalarda öçürip bolýar.","Уведомление показывает, что VPN включён, и остаток Free-времени. Его можно отключить в настройках.","A notification shows that the VPN is on and how much Free time is left. You can turn it off in Settings."),
        "p3x" to arrayOf("Rugsady islän wagtyňyz yzyna alyp bilersiňiz: Sazlamalar → Tor → VPN.","Разрешение можно отозвать в любой момент: Настройки → Сеть → VPN.","You can revoke it any time: Settings → Network → VPN."),
        "p4" to arrayOf("Hemme zat taýýar","Всё готово","You are all set"),
        "p4s" to arrayOf("AE-X — EXAMPLE CORP (Beýik Britaniýa) kompaniýasynyň önümi.","AE-X — продукт EXAMPLE CORP (Великобритания).","AE-X is made by EXAMPLE CORP (United Kingdom)."),
        "p4u" to arrayOf("Düzgünleri täzeledik","Мы обновили правила","We updated our terms"),
        "p4us" to arrayOf("AE-X-i ulanmagy dowam etdirmek üçin düzgünleri kabul ediň. Açaryňyz we VIP saklanyp galýar.","Чтобы продолжить пользоваться AE-X, примите правила. Ваш ключ и VIP остаются на месте.","To keep using AE-X, please accept the terms. Your key and VIP stay as they are."),
        "legal1" to arrayOf("Dowam etmek bilen siz ","Продолжая, вы принимаете ","By continuing you accept the "),
        "terms" to arrayOf("Ulanyş şertlerini","Условия использования","Terms of Service"),
        "and" to arrayOf(" we "," и "," and the "),
        "privacy" to arrayOf("Gizlinlik syýasatyny","Политику конфиденциальности","Privacy Policy"),
        "legal2" to arrayOf(" kabul edýärsiňiz.",".","."),

        "about" to arrayOf("Programma barada","О приложении","About"),
        "help" to arrayOf("Kömek we soraglar","Помощь и вопросы","Help & FAQ"),
        "support" to arrayOf("Goldaw (Telegram)","Поддержка (Telegram)","Support (Telegram)"),
        "support_s" to arrayOf("Goldaw","Поддержка","Support"),
        "mail" to arrayOf("E-poçta","Почта","Email"),
        "web" to arrayOf("Saýt","Сайт","Website"),
        "privacy_t" to arrayOf("Gizlinlik syýasaty","Политика конфиденциальности","Privacy Policy"),
        "terms_t" to arrayOf("Ulanyş şertleri","Условия использования","Terms of Service"),
        "terms_s" to arrayOf("Şertler","Условия","Terms"),
        "privacy_s" to arrayOf("Gizlinlik","Конфиденциальность","Privacy"),
        "licenses" to arrayOf("Ygtyýarnamalar","Лицензии","Licenses"),
        "howto" to arrayOf("AE-X nähili işleýär","Как работает AE-X","How AE-X works"),
        "delete" to arrayOf("Maglumatlarymy pozmak","Удалить мои данные","Delete my data"),
        "reset" to arrayOf("Programmany başlangyç ýagdaýa getirmek","Сбросить приложение","Reset the app"),
        "reset_q" to arrayOf("Programma başlangyç ýagdaýa getirilsinmi?","Сбросить приложение?","Reset the app?"),
        "reset_m" to arrayOf("Bu enjamdaky sazlamalar we açar pozular. Bu telefonda satyn alnan VIP awtomatik dikeldiler (ýa-da açary täzeden giriziň). Programma ýapylar — ony täzeden açyň.\n\nBiziň serwerimizdäki maglumatlary pozmak üçin — «Maglumatlarymy pozmak».",
            "Сотрутся настройки и ключ на этом устройстве. VIP, купленный на этом телефоне, вернётся сам (или введите ключ заново). Приложение закроется — откройте его снова.\n\nУдалить данные на нашем сервере — «Удалить мои данные».",
            "Settings and the key on this device will be erased. A VIP bought on this phone comes back by itself (or enter the key again). The app will close — open it again.\n\nTo delete data on our server — «Delete my data»."),
        "reset_go" to arrayOf("Başlangyç ýagdaýa getir","Сбросить","Reset"),
        "cancel" to arrayOf("Ýatyr","Отмена","Cancel"),
        "version" to arrayOf("Wersiýa","Версия","Version"),
        "q1" to arrayOf("Birikmeýär","Не подключается","It does not connect"),
        "a1" to arrayOf("Tory çalşyň (Wi-Fi ↔ mobil tor), «Awto» ýa-da başga ýurdy saýlaň, programmany täzeläň. Kömek etmese — «Goldaw».","Смените сеть (Wi-Fi ↔ мобильный), выберите «Авто» или другую страну, обновите приложение. Не помогло — «Поддержка».","Switch the network (Wi-Fi ↔ mobile), pick «Auto» or another country, update the app. Still nothing — «Support»."),
        "q2" to arrayOf("Töledim, VIP ýok","Оплатил, а VIP нет","I paid but have no VIP"),
        "a2" to arrayOf("VIP → «Satyn alnanlary dikelt». Dilerden satyn alan bolsaňyz, onuň beren koduny giriziň: VIP → «Kody giriziň». Kömek etmese, dilere ýa-da goldaw gullugyna ýazyň.","VIP → «Восстановить покупки». Купили у дилера — введите его код: VIP → «Ввести код». Не помогло — напишите дилеру или в поддержку.","VIP → «Restore purchases». Bought from a dealer — enter the code: VIP → «Enter a code». Still nothing — write to the dealer or support."),
        "a2p" to arrayOf("VIP → «Satyn alnanlary dikelt». Kömek etmese, goldaw gullugyna ýazyň.","VIP → «Восстановить покупки». Не помогло — напишите в поддержку.","VIP → «Restore purchases». Still nothing — write to support."),
        "q3" to arrayOf("VPN rugsady näme üçin?","Зачем разрешение VPN?","Why the VPN permission?"),
        "a3" to arrayOf("Onsuz Android programma trafigi şifrlemäge rugsat bermeýär. Trafigiň mazmunyny ýazmaýarys. Rugsady yzyna almak: Sazlamalar → Tor → VPN.","Без него Android не даёт приложению шифровать трафик. Содержимое трафика мы не записываем. Отозвать: Настройки → Сеть → VPN.","Without it Android does not let an app encrypt traffic. We do not record its content. To revoke: Settings → Network → VPN."),
        "q4" to arrayOf("Açary nireden almaly?","Где взять ключ?","Where do I get a key?"),
        "a4" to arrayOf("Hyzmaty haýsy satyjydan satyn alan bolsaňyz, açary şol satyjy berýär. Ony VIP penjiresindäki «Kody giriziň» meýdanyna giriziň. Açarsyz Free işleýär.","Ключ выдаёт продавец, у которого вы покупали. Введите его в окне VIP, в поле «Ввести код». Без ключа работает Free.","The key comes from the seller you bought from. Enter it in the VIP sheet, in «Enter a code». Without a key Free works."),
        "a4p" to arrayOf("VIP-i VIP penjiresinde satyn alyň ýa-da açary giriziň: VIP → «Açaryňyz eýýäm barmy?». Açarsyz Free işleýär.","Купите VIP в окне VIP или введите ключ: VIP → «Уже есть ключ?». Без ключа работает Free.","Buy VIP in the VIP sheet or enter a key: VIP → «Have a key?». Without a key Free works."),
        "q5" to arrayOf("Free wagty gutardy","Закончилось Free-время","Free time is over"),
        "a5" to arrayOf("Gysga mahabata tomaşa ediň — wagt goşular. Mahabatsyz — VIP.","Посмотрите короткую рекламу — время добавится. Без рекламы — VIP.","Watch a short ad and time is added. No ads — VIP."),
        "once" to arrayOf("Bir gezeklik töleg · awtomatik uzaldylmaýar","Разовый платёж · не продлевается автоматически","One-time payment · does not renew automatically"),
        "restore" to arrayOf("Satyn alnanlary dikelt","Восстановить покупки","Restore purchases"),
        "restoring" to arrayOf("Barlanýar…","Проверяем…","Checking…"),
        "restore_none" to arrayOf("Bu telefonda satyn alnan zat tapylmady. Dileriň beren koduny ýa-da açaryňyzy aşakda giriziň.","Покупок на этом телефоне не нашли. Код от дилера или ключ введите ниже.","No purchases found on this phone. Enter the dealer's code or your key below."),
        "restore_on" to arrayOf("VIP %s senesine çenli işjeň","VIP активен до %s","VIP is active until %s")
    )

    /** Текст на текущем языке интерфейса; неизвестный ключ отдаёт сам ключ */
    private fun t(k: String): String {
        // An unknown key returns the key text itself, so a missing translation shows up as its raw
        // key instead of throwing.
        val a = strings[k] ?: return k
        // Array order is tk, ru, en. Every other language code, unknown ones included, falls back
        // to the Russian entry at index 1.
        return when (L.lang) { "tk" -> a[0]; "en" -> a[2]; else -> a[1] }
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 14dp at density 2.75 gives
     * 38.5, which becomes 38 px.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Base factory for every label and text button here. textSize given as a float is taken in sp
     * by TextView.
     */
    private fun tv(c: Context, text: CharSequence, sp: Float, color: Int = C.TEXT, bold: Boolean = false) =
        TextView(c).apply { this.text = text; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }

    /**
     * Full-width call to action: bold 16sp text centred with 15dp vertical padding on a
     * left-to-right gradient with 16dp corners. The click lambda is wrapped in a view listener.
     */
    private fun primary(c: Context, text: String, click: () -> Unit) = tv(c, text, 16f, C.on(C.mix(C.BLUE_DARK, C.BLUE, .5f)), true).apply {
        gravity = Gravity.CENTER; setPadding(0, dp(c, 15), 0, dp(c, 15))
        background = C.grad(C.BLUE_DARK, C.BLUE, dp(c, 16), GradientDrawable.Orientation.LEFT_RIGHT)
        setOnClickListener { click() }
    }

    /**
     * Secondary action drawn as plain coloured text with no background. It is placed under a
     * primary button by show, disclosure and faq.
     */
    private fun ghost(c: Context, text: String, click: () -> Unit) = tv(c, text, 15f, C.BLUE_SOFT, true).apply {
        gravity = Gravity.CENTER; setPadding(0, dp(c, 12), 0, dp(c, 12)); setOnClickListener { click() }
    }

    /** Открыть ссылку во внешнем приложении; ошибку молча гасим */
    private fun open(a: Activity, url: String) { try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }

    /** Строка юридики со ссылками на условия использования и политику конфиденциальности */
    private fun legal(a: Activity, sp: Float = 13f) = tv(a, SpannableStringBuilder(t("legal1")).apply {
        // Order matters: legalLink takes the builder's current length as the span start, so each
        // link has to be appended right where it should appear.
        legalLink(this, a, t("terms"), site("terms"))
        append(t("and"))
        legalLink(this, a, t("privacy"), site("privacy"))
        append(t("legal2"))
    }, sp, C.GREY).apply { gravity = Gravity.CENTER; movementMethod = LinkMovementMethod.getInstance(); highlightColor = 0; tag = "legal" }

    /**
     * s0 is captured before the append, so the span covers exactly the appended link text.
     */
    private fun legalLink(b: SpannableStringBuilder, a: Activity, s: String, url: String) {
        val s0 = b.length; b.append(s)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the "and" piece or the
        // closing piece, outside the clickable range.
        b.setSpan(object : ClickableSpan() {
            // Goes through open, so a device with no browser causes nothing to happen instead of a
            // crash.
            override fun onClick(w: View) = open(a, url)
            // Replaces the default link colour and styling with an underlined, fake-bold
            // BLUE_SOFT.
            override fun updateDrawState(ds: TextPaint) { ds.color = C.BLUE_SOFT; ds.isUnderlineText = true; ds.isFakeBoldText = true }
        }, s0, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Пункт-преимущество: маленькая иконка на скруглённой плашке + текст */
    private fun point(c: Context, icon: String, text: String) = LinearLayout(c).apply {
        // Card row for a slide point: 14dp padding on all sides around a 44dp icon tile and the
        // text.
        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(c, 14), dp(c, 14), dp(c, 14), dp(c, 14))
        background = C.round(C.CARD, dp(c, 18), C.LINE, dp(c, 1))
        addView(ImageView(context).apply {
            setImageDrawable(Icons.get(context, icon, C.BLUE_SOFT, 22)); scaleType = ImageView.ScaleType.CENTER
            // Keeps the RGB of BLUE and swaps its alpha for 0x22 (34 of 255, about 13% opacity),
            // which gives a faint tint behind the icon.
            background = C.round((C.BLUE and 0xFFFFFF) or 0x22000000, dp(c, 12))
        }, LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)))
        // Zero width with weight 1 lets the text take all the width left after the icon and its
        // 14dp margin, and wrap inside it.
        addView(tv(c, text, 14f).apply { setLineSpacing(0f, 1.15f) },
            LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(c, 14) })
    }

    /** Цвет системных панелей под фон; на светлой теме иконки панелей тёмные */
    private fun bars(w: Window) {
        w.statusBarColor = C.BG; w.navigationBarColor = C.BG
        // API 30+ sets the bar icon appearance through WindowInsetsController. Older versions use
        // the deprecated systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            w.decorView // создаёт decor до обращения к insetsController
            // The mask covers both light flags, so on a dark theme the value 0 clears both and the
            // bar icons stay light.
            w.insetsController?.setSystemBarsAppearance(
                if (!C.dark) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        } else if (!C.dark) {
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR only exists from API 26, so below that only the
            // status bar icons turn dark. On a dark theme before API 30 nothing is set.
            w.decorView.systemUiVisibility = (if (Build.VERSION.SDK_INT >= 26) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0) or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /** Полноэкранный диалог-заготовка: тема без ActionBar, без заголовка, фон C.BG, не отменяется */
    private fun fullDialog(a: Activity) = Dialog(a, android.R.style.Theme_Material_NoActionBar).apply {
        // Not cancelable, so an outside touch or the default back handling cannot close it. Back
        // is handled by each screen's key listener instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE); setCancelable(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(C.BG))
            // -1 is MATCH_PARENT on both axes, which makes the dialog cover the whole screen.
            setLayout(-1, -1); bars(this)
        }
    }

    /**
     * Онбординг из четырёх слайдов либо (consentOnly) один экран согласия.
     * replay - повторный показ: слайд не сохраняется, «Пропустить» и «Назад» с первого слайда закрывают экран.
     */
    fun show(a: Activity, consentOnly: Boolean, replay: Boolean = false, done: () -> Unit) {
        // Dismisses a dialog left over from an earlier call. Any exception from that dismiss is
        // ignored, so a new one still opens.
        try { dlg?.dismiss() } catch (_: Exception) {}
        val d = fullDialog(a); dlg = d; active = true
        // Старт — с сохранённого слайда (кроме повторного показа и экрана согласия)
        val pages = if (consentOnly) listOf(3) else listOf(0, 1, 2, 3)
        // Resumes only on a first-time full onboarding. The stored index is clamped to the list
        // bounds, so a stored 7 becomes 3. In consent mode pages has one entry, so page is always
        // 0.
        var page = if (!replay && !consentOnly) Brain.prefs(a).getInt(PAGE, 0).coerceIn(0, pages.size - 1) else 0
        // lateinit lets go and the click listeners built inside draw refer to draw before the
        // lambda is assigned below.
        lateinit var draw: () -> Unit
        // Saves the page before redrawing so a process death after the tap resumes on the new
        // slide. In replay mode nothing is written. Every step rebuilds the whole view tree.
        fun go(p: Int) { page = p; if (!replay) Brain.prefs(a).edit().putInt(PAGE, p).apply(); draw() }
        draw = r@{
            // page is the position in pages, and idx is the slide id that selects content and
            // buttons.
            val idx = pages[page]
            val root = FrameLayout(a)
            root.addView(ImageView(a).apply { setImageResource(R.drawable.screen_bg); scaleType = ImageView.ScaleType.CENTER_CROP },
                FrameLayout.LayoutParams(-1, -1))
            val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 22), dp(a, 16), dp(a, 22), dp(a, 18)) }
            root.addView(col, FrameLayout.LayoutParams(-1, -1))
            val head = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
            // Progress dots appear only when there is more than one page. The current dot is 22dp
            // wide and the others 8dp.
            if (pages.size > 1) for (i in pages.indices) head.addView(View(a).apply {
                background = C.round(if (i == page) C.BLUE else C.LINE, dp(a, 4))
            }, LinearLayout.LayoutParams(dp(a, if (i == page) 22 else 8), dp(a, 8)).apply { rightMargin = dp(a, 6) })
            // A weight-1 spacer pushes the language switch and Skip to the right edge.
            head.addView(View(a), LinearLayout.LayoutParams(0, 1, 1f))
            head.addView(LinearLayout(a).apply {
                background = C.round(C.CARD, dp(a, 20), C.LINE, dp(a, 1)); setPadding(dp(a, 3), dp(a, 3), dp(a, 3), dp(a, 3))
                for ((code, label) in listOf("tk" to "TM", "ru" to "RU", "en" to "EN")) addView(tv(a, label, 12f,
                    if (L.lang == code) C.on(C.BLUE) else C.GREY, true).apply {
                    setPadding(dp(a, 10), dp(a, 5), dp(a, 10), dp(a, 5))
                    if (L.lang == code) background = C.round(C.BLUE, dp(a, 16))
                    // Changing language redraws the same page in the new language without moving
                    // page. The activity is notified only when it is a MainActivity.
                    setOnClickListener { if (L.lang != code) { L.set(a, code); draw(); (a as? MainActivity)?.langChanged() } }
                })
            })
            // Skip appears only on slides 0 to 2, never on the last slide or the consent page.
            if (idx < 3) head.addView(tv(a, t("skip"), 14f, C.GREY, true).apply {
                setPadding(dp(a, 14), dp(a, 8), 0, dp(a, 8)); tag = "skip"
                // Outside replay, Skip jumps to the last page through go, so the jump is saved but
                // the user still has to accept there. In replay it closes right away through
                // finish.
                setOnClickListener { if (replay) finish(a, d, done) else go(pages.size - 1) }
            })
            col.addView(head, LinearLayout.LayoutParams(-1, -2))
            val centre = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(a, 8), 0, dp(a, 8)) }
            // fillViewport stretches centre to at least the viewport height, so the two weighted
            // spacers can centre the block. Taller content scrolls instead.
            val scroll = ScrollView(a).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; setFillViewport(true); addView(centre) }
            col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            // In consent mode idx 3 shows the updated-terms texts. Otherwise it shows the closing
            // slide. Slides 3 and consent have no points.
            val slide = when (idx) {
                0 -> Slide("shield", t("p1"), t("p1s"), listOf("eyeoff" to t("p1a"), "db" to t("p1b"), "lock" to t("p1c")))
                1 -> Slide("zap", t("p2"), t("p2s"), listOf("globe" to t("p2a"), "game" to t("p2b"), "crown" to t("p2c")))
                2 -> Slide("key", t("p3"), t("p3s"), listOf("shield" to t("p3a"), "eyeoff" to t("p3b"), "bell" to t("p3c")))
                else -> if (consentOnly) Slide("doc", t("p4u"), t("p4us"), emptyList())
                        else Slide("check", t("p4"), t("p4s"), emptyList())
            }
            centre.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f)) // верхний «вес» — держит блок в центре по высоте
            centre.addView(ImageView(a).apply {
                setImageDrawable(Icons.get(a, slide.icon, Color.WHITE, 38)); scaleType = ImageView.ScaleType.CENTER
                // OVAL turns the diagonal gradient into a round 84dp badge behind the white icon.
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(C.BLUE_DARK, C.BLUE)).apply { shape = GradientDrawable.OVAL }
            }, LinearLayout.LayoutParams(dp(a, 84), dp(a, 84)))
            centre.addView(tv(a, slide.title, 26f, bold = true).apply { gravity = Gravity.CENTER; tag = "title" },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(a, 18) })
            centre.addView(tv(a, slide.subtitle, 14f, C.GREY).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 6) })
            for ((i, p) in slide.points.withIndex()) centre.addView(point(a, p.first, p.second),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, if (i == 0) 22 else 10) })
            // The note on revoking the permission appears only on the VPN slide.
            if (idx == 2) centre.addView(tv(a, t("p3x"), 12f, C.GREY).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 12) })
            // Only the last slide carries the tappable terms and privacy line, at 15sp, plus a
            // fixed footer line under it.
            if (idx == 3) {
                centre.addView(legal(a, 15f), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 24) })
                centre.addView(tv(a, "© 2026 EXAMPLE CORP · vendor.example", 12f, C.GREY).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 14) })
            }
            centre.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f)) // нижний «вес»
            // Bottom buttons depend on the slide: Allow and Later on the VPN slide, Accept or Got
            // it on the last slide, and Next on the others.
            when (idx) {
                2 -> {
                    col.addView(primary(a, t("allow")) {
                        // DISC is written before asking, so it is already recorded if the system
                        // request is declined or the activity goes away during it.
                        Brain.prefs(a).edit().putBoolean(DISC, true).apply()
                        // The advance is passed as a continuation. It runs at once when no system
                        // dialog is needed, or later from vpnResult.
                        askVpn(a) { go(page + 1) }
                    }.apply { tag = "allow" }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
                    // Later also records DISC and moves on, but makes no VPN or notification
                    // request.
                    col.addView(ghost(a, t("later")) { Brain.prefs(a).edit().putBoolean(DISC, true).apply(); go(page + 1) }
                        .apply { tag = "later" })
                }
                // Replay shows Got it and a first run shows Accept. Both call finish, which is the
                // only place show writes DONE.
                3 -> col.addView(primary(a, t(if (replay) "ok" else "start")) { finish(a, d, done) }.apply { tag = "start" },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
                else -> col.addView(primary(a, t("next")) { go(page + 1) }.apply { tag = "next" },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
            }
            // The inset listener is attached before setContentView. Each redraw makes a new root,
            // so it is attached again every time.
            insets(root, col); d.setContentView(root)
        }
        // Builds the first page before the key listener and show, so the dialog never appears
        // empty.
        draw()
        // Acts only on the back key's ACTION_UP. Returning false for other events leaves them to
        // the dialog, which cannot cancel itself.
        d.setOnKeyListener { _, code, ev ->
            if (code == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) {
                // Назад — на предыдущий слайд; с первого при повторном показе закрываем, иначе сворачиваем приложение
                if (page > 0) go(page - 1)
                else if (replay) finish(a, d, done)
                else a.moveTaskToBack(true)
                // Returning true consumes the back press so nothing else reacts to it.
                true
            } else false
        }
        d.show()
    }

    /** Завершение онбординга: выставляем DONE, снимаем PAGE, закрываем диалог и зовём done() */
    private fun finish(a: Activity, d: Dialog, done: () -> Unit) {
        // PAGE is removed at the same time, so a later full onboarding starts again from slide 0.
        Brain.prefs(a).edit().putInt(DONE, 1).remove(PAGE).apply()
        // done runs after the dialog is dismissed and dlg is cleared, so it may open another
        // screen without this one in the way.
        active = false; d.dismiss(); dlg = null; done()
    }

    /** На 30+ прибавляем к паддингам колонки системные панели и вырез */
    private fun insets(root: View, col: View) {
        // Below API 30 the column keeps its fixed padding and gets no system bar or cutout insets.
        if (Build.VERSION.SDK_INT < 30) return
        // The base padding is captured once, so each inset dispatch adds to the original values
        // instead of stacking. For example, 16dp top plus an 80px status bar each time.
        val pl = col.paddingLeft; val pt = col.paddingTop; val pr = col.paddingRight; val pb = col.paddingBottom
        root.setOnApplyWindowInsetsListener { _, insets ->
            val b = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // The insets are returned unconsumed, so child views still receive them.
            col.setPadding(pl + b.left, pt + b.top, pr + b.right, pb + b.bottom); insets
        }
    }

    /** Запрос VPN нативный; если Android отвечает сразу (уже разрешён) - работаем дальше без системного диалога */
    private fun askVpn(a: Activity, then: () -> Unit) {
        // prepare returns null when consent is already held. An exception is also mapped to null,
        // so the flow continues as if granted.
        val i = try { VpnService.prepare(a) } catch (_: Exception) { null }
        // If the consent activity cannot be started, the parked continuation is dropped and the
        // flow continues directly, so onboarding never waits on a result that will not come.
        if (i == null) { askNotif(a); then() } else { afterVpn = then; try { a.startActivityForResult(i, REQ_VPN) } catch (_: Exception) { afterVpn = null; askNotif(a); then() } }
    }
    /** Продолжение после системного запроса VPN: если шаг онбординга ждёт - спрашиваем уведомления и продолжаем */
    fun vpnResult(a: Activity) { val f = afterVpn ?: return; afterVpn = null; askNotif(a); f() }

    /**
     * The notification permission is requested only on API 33+, with request code 1. Its outcome
     * is not checked here, and the VPN continuation runs regardless.
     */
    private fun askNotif(a: Activity) { if (Build.VERSION.SDK_INT >= 33) a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1) }

    /** Отдельный экран раскрытия VPN-разрешения */
    fun disclosure(a: Activity, then: () -> Unit) {
        // Sets active and builds the same full-screen shell as show, but with fixed content and
        // without pages or saved progress.
        val d = fullDialog(a); active = true
        val root = FrameLayout(a)
        root.addView(ImageView(a).apply { setImageResource(R.drawable.screen_bg); scaleType = ImageView.ScaleType.CENTER_CROP },
            FrameLayout.LayoutParams(-1, -1))
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(a, 22), dp(a, 16), dp(a, 22), dp(a, 18)) }
        root.addView(col, FrameLayout.LayoutParams(-1, -1))
        val centre = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        // fillViewport together with the weighted spacers added before and after the content
        // centres the block vertically, as in show.
        val scroll = ScrollView(a).apply { setFillViewport(true); isVerticalScrollBarEnabled = false; addView(centre) }
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        centre.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f))
        centre.addView(ImageView(a).apply {
            setImageDrawable(Icons.get(a, "key", Color.WHITE, 38)); scaleType = ImageView.ScaleType.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(C.BLUE_DARK, C.BLUE)).apply { shape = GradientDrawable.OVAL }
        }, LinearLayout.LayoutParams(dp(a, 84), dp(a, 84)))
        centre.addView(tv(a, t("p3"), 26f, bold = true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(a, 18) })
        centre.addView(tv(a, t("p3s"), 14f, C.GREY).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 6) })
        // The same three points as the VPN slide in show, in the same order and with the same
        // spacing.
        for ((i, p) in listOf("shield" to t("p3a"), "eyeoff" to t("p3b"), "bell" to t("p3c")).withIndex())
            centre.addView(point(a, p.first, p.second), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, if (i == 0) 22 else 10) })
        centre.addView(tv(a, t("p3x"), 12f, C.GREY).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 12) })
        centre.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f))
        // Next records DISC, clears active and dismisses before calling then, so the caller runs
        // with this dialog already closed.
        col.addView(primary(a, t("next")) { Brain.prefs(a).edit().putBoolean(DISC, true).apply(); active = false; d.dismiss(); then() }.apply { tag = "next" },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
        // Later closes the screen without writing DISC and without calling then, so discDone stays
        // false.
        col.addView(ghost(a, t("later")) { active = false; d.dismiss() })
        insets(root, col); d.setContentView(root)
        // Back on ACTION_UP behaves like Later: it closes without recording DISC or running then.
        d.setOnKeyListener { _, code, ev -> if (code == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) { active = false; d.dismiss(); true } else false }
        d.show()
    }

    /* --- Листы: диалог снизу экрана со скруглённым верхом и прокруткой --- */

    private fun sheet(a: Activity): Pair<Dialog, LinearLayout> {
        // A regular, cancelable dialog, unlike fullDialog, so an outside touch or back dismisses
        // the sheet.
        val d = Dialog(a).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(a, 18), dp(a, 20), dp(a, 18), dp(a, 22))
            background = GradientDrawable().apply {
                // The OR with full alpha makes the sheet background opaque whatever alpha CARD
                // carries.
                setColor(0xFF000000.toInt() or C.CARD); setStroke(dp(a, 1), C.LINE)
                // cornerRadii takes x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top two corners are rounded to 28dp.
                val r = dp(a, 28).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
        }
        val scroll = ScrollView(a).apply {
            isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; addView(col)
        }
        d.setContentView(scroll)
        // A transparent window background lets the rounded corners show. The window is pinned to
        // the bottom, full width, with wrap-content height.
        d.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); setGravity(Gravity.BOTTOM); setLayout(-1, -2) }
        /* 35+ рисует приложение от края - поднимаем содержимое на высоту нижней системной панели */
        if (Build.VERSION.SDK_INT >= 35) {
            // Bottom padding is captured once so repeated inset passes set base plus bar height
            // rather than growing the padding.
            val pb0 = col.paddingBottom
            scroll.setOnApplyWindowInsetsListener { _, insets ->
                val b = insets.getInsets(WindowInsets.Type.systemBars())
                col.setPadding(col.paddingLeft, col.paddingTop, col.paddingRight, pb0 + b.bottom); insets
            }
        }
        // Returns the dialog and the inner column. Callers fill the column and then call show
        // themselves.
        return d to col
    }

    /**
     * Tappable list row: icon, bold label taking the free width, and a chevron on the right.
     */
    private fun row(c: Context, icon: String, text: String, color: Int = C.TEXT, click: () -> Unit) =
        LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(c, 14), dp(c, 13), dp(c, 12), dp(c, 13))
            background = C.round(C.CARD, dp(c, 16), C.LINE, dp(c, 1))
            addView(ImageView(context).apply {
                // The default text colour gets a BLUE_SOFT icon. Any other colour, such as C.ERR
                // for reset, tints the icon to match the label.
                setImageDrawable(Icons.get(context, icon, if (color == C.TEXT) C.BLUE_SOFT else color, 20))
            }, LinearLayout.LayoutParams(dp(c, 22), dp(c, 22)))
            addView(tv(c, text, 15f, color, true), LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(c, 14) })
            // Chevron at its intrinsic size, with no layout params given.
            addView(ImageView(context).apply { setImageDrawable(Icons.get(context, "right", C.GREY, 16)) })
            setOnClickListener { click() }
        }

    /**
     * support is an external link for the support row. An empty string falls back to the site's
     * support page, and the row label switches to the short form.
     */
    fun about(a: Activity, support: String, replay: () -> Unit, beforeReset: () -> Unit) {
        val (d, col) = sheet(a)
        col.addView(tv(a, t("about"), 22f, bold = true).apply { gravity = Gravity.CENTER })
        col.addView(tv(a, "AE-X 0.71", 13f, C.GREY).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 4); bottomMargin = dp(a, 14) })
        // Each entry is icon key, label and action. List position becomes the about_i tag, so
        // reordering the list changes the tags.
        val items = listOf(
            Triple("help", t("help")) { d.dismiss(); faq(a, support) },
            Triple("send", if (support.isEmpty()) t("support_s") else t("support")) { open(a, support.ifEmpty { site("support") }) },
            Triple("mail", t("mail") + " · " + MAIL) { open(a, "mailto:$MAIL?subject=AE-X%200.71") },
            Triple("globe", t("web") + " · vendor.example") { open(a, site()) },
            Triple("shield", t("privacy_t")) { open(a, site("privacy")) },
            Triple("doc", t("terms_t")) { open(a, site("terms")) },
            Triple("layers", t("licenses")) { open(a, site("licenses")) },
            Triple("zap", t("howto")) { d.dismiss(); replay() },
            Triple("trash", t("delete")) { open(a, site("delete-data")) })
        for ((i, item) in items.withIndex()) col.addView(
            row(a, item.first, item.second, click = item.third).apply { tag = "about_$i" },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, if (i == 0) 0 else 8) })
        // Reset sits apart from the list with a 14dp gap and error colour. It closes the sheet
        // before opening the confirmation.
        col.addView(row(a, "reset", t("reset"), C.ERR) { d.dismiss(); reset(a, beforeReset) }.apply { tag = "about_reset" },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 14) })
        // Fixed version and company footer text shown at the bottom of the sheet.
        col.addView(tv(a, t("version") + " 0.71 (71)\n© 2026 EXAMPLE CORP · Company No. 00000000", 12f, C.GREY).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 16) })
        d.show()
    }

    /** Вопрос/ответ - аккордеон: ответ раскрывается и скрывается по тапу на карточку */
    fun faq(a: Activity, support: String) {
        // Same bottom sheet as about. Answers are plain views toggled in place, with no extra
        // state kept.
        val (d, col) = sheet(a)
        col.addView(tv(a, t("help"), 22f, bold = true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 14) })
        // The keys q1..q5 and a1..a5 are built from the index, so every entry needs matching keys
        // in strings or t shows the raw key.
        for (i in 1..5) {
            val q = tv(a, t("q$i"), 15f, bold = true)
            // Only the first answer starts expanded, and the others start GONE.
            val ans = tv(a, t("a$i"), 14f, C.GREY).apply { visibility = if (i == 1) View.VISIBLE else View.GONE; setPadding(0, dp(a, 8), 0, 0); setLineSpacing(0f, 1.15f) }
            col.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(a, 14), dp(a, 13), dp(a, 14), dp(a, 13))
                background = C.round(C.CARD, dp(a, 16), C.LINE, dp(a, 1))
                addView(q); addView(ans)
                tag = "faq_$i"
                // Toggling between VISIBLE and GONE makes the card grow or shrink, since GONE
                // takes no layout space.
                setOnClickListener { ans.visibility = if (ans.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, if (i == 1) 0 else 8) })
        }
        // An empty support string opens the site's support page, as in about.
        col.addView(primary(a, if (support.isEmpty()) t("support_s") else t("support")) { open(a, support.ifEmpty { site("support") }) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 16) })
        col.addView(ghost(a, t("mail") + " · " + MAIL) { open(a, "mailto:$MAIL") })
        d.show()
    }

    /**
     * Сброс с подтверждением: через 700 мс ActivityManager.clearApplicationUserData();
     * если не вышло - вручную чистим prefs и кэш и закрываем задачу.
     */
    fun reset(a: Activity, beforeReset: () -> Unit) {
        // Cancel only closes the dialog, the neutral button opens the data-deletion page, and only
        // the positive button wipes data.
        AlertDialog.Builder(a).setTitle(t("reset_q")).setMessage(t("reset_m"))
            .setNegativeButton(t("cancel"), null)
            .setNeutralButton(t("delete")) { _, _ -> open(a, site("delete-data")) }
            .setPositiveButton(t("reset_go")) { _, _ ->
                try { beforeReset() } catch (_: Exception) {}
                // The wipe is posted on the main looper 700 ms after beforeReset returns, not run
                // at once.
                Handler(Looper.getMainLooper()).postDelayed({
                    // clearApplicationUserData returns false when it is not carried out. On
                    // success the system clears the app's data and stops its process, so nothing
                    // after it runs. Exceptions also count as failure.
                    val ok = try { (a.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData() } catch (_: Exception) { false }
                    // Fallback: commit writes the cleared prefs synchronously before
                    // finishAffinity closes the task. Only the preferences from Brain.prefs and
                    // cacheDir are cleared here, not other app storage.
                    if (!ok) { Brain.prefs(a).edit().clear().commit(); a.cacheDir.deleteRecursively(); a.finishAffinity() }
                }, 700)
            }.show()
    }

    /**
     * Подвал VIP-листа: пометка о разовом платеже, «Восстановить покупки» и ссылки на условия и политику.
     * restore получает кнопку, на которой уже показано «Проверяем…»
     */
    fun vipFooter(a: Activity, box: LinearLayout, restore: (TextView) -> Unit) {
        // Appends to a container the caller owns. Nothing here shows or dismisses any dialog.
        box.addView(tv(a, t("once"), 12f, C.GREY).apply { gravity = Gravity.CENTER; tag = "vip_once" },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 8) })
        box.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER
            addView(tv(a, t("restore"), 13f, C.BLUE_SOFT, true).apply {
                setPadding(dp(a, 6), dp(a, 8), dp(a, 6), dp(a, 8)); tag = "vip_restore"
                // The label switches to the checking text before restore is called. Nothing here
                // switches it back, so the callback gets the view and owns its later text.
                setOnClickListener { text = t("restoring"); restore(this) }
            })
            addView(tv(a, "·", 13f, C.GREY))
            // Terms and privacy links use the same open helper as the legal line, so a missing
            // browser fails silently.
            addView(tv(a, t("terms_s"), 13f, C.GREY).apply {
                setPadding(dp(a, 6), dp(a, 8), dp(a, 6), dp(a, 8)); setOnClickListener { open(a, site("terms")) }; tag = "vip_terms"
            })
            addView(tv(a, "·", 13f, C.GREY))
            addView(tv(a, t("privacy_s"), 13f, C.GREY).apply {
                setPadding(dp(a, 6), dp(a, 8), dp(a, 6), dp(a, 8)); setOnClickListener { open(a, site("privacy")) }; tag = "vip_privacy"
            })
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /** Строка восстановления по текущему языку; необязательные аргументы подставляются в формат */
    fun restoreText(k: String, vararg x: Any?): String {
        // With no arguments the text is returned unformatted, so a literal % in it is never parsed
        // as a format specifier.
        val s = t(k)
        // Formats with Locale.US so the output does not depend on the device locale. For example,
        // restore_on with one argument puts it in place of %s.
        return if (x.isEmpty()) s else String.format(Locale.US, s, *x)
    }

    /** Содержимое слайда: иконка, заголовок, подзаголовок и пункты (иконка to текст) */
    private data class Slide(val icon: String, val title: String, val subtitle: String, val points: List<Pair<String, String>>)
}
