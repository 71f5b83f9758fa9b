/*
 * Keeps the user's chosen interface language in SharedPreferences and turns string keys into
 * display text from in-memory maps, one per language. getSavedCode reads and checks the stored
 * code once, then keeps it in a volatile cache. setCode checks a new code, updates that cache and
 * writes it back. resolveEffectiveCode turns the saved code into one of the supported codes,
 * reading the system language only when AUTO is saved. t uses that code to pick a table and look
 * up a key, with fallbacks. The maps are plain object vals built in declaration order on first
 * access, so no setup call is needed before t.
 */
package com.lorrorio.app

import android.content.Context
import java.util.Locale

/**
 * In-app language support (12 languages).
 * Saved code: "" = Automatic (follow system), or language code.
 *
 * Uses a self-contained static dictionary instead of resources/attachBaseContext.
 * English is the fallback for any missing key.
 */
object AppLocale {

    /**
     * Name of the preferences file that holds only the language choice. Renaming it, or KEY_CODE
     * below, leaves any stored choice unread, so getSavedCode falls back to its default.
     */
    private const val PREF_NAME = "phoneid_locale_prefs"
    /**
     * Key under which the validated code is stored. setCode only ever writes a value that passed
     * the same check getSavedCode applies when reading.
     */
    private const val KEY_CODE = "locale_code_v1"
    /**
     * Sentinel stored like any other code, meaning "follow the system language". It is public so
     * callers can pass it to setCode and compare against getSavedCode results, and it is
     * deliberately not part of LANGUAGES, so it is tested separately wherever codes are validated.
     */
    const val AUTO = ""

    /**
     * Ordered pairs of language code to native name. Each code here has a matching entry in
     * TABLES, and displayLanguageName reads the second element for the label. A code added here
     * but not to TABLES would still pass validation, and t would then serve it entirely from EN
     * through the `?: EN` fallback.
     */
    val LANGUAGES: List<Pair<String, String>> = listOf(
        "vi" to "Tiếng Việt", "en" to "English", "es" to "Español", "fr" to "Français",
        "pt" to "Português", "id" to "Bahasa Indonesia", "fil" to "Filipino",
        "hi" to "हिन्दी", "ur" to "اردو", "zh" to "中文", "ja" to "日本語", "ko" to "한국어"
    )

    /**
     * Derived from LANGUAGES, so it must stay declared below it. Object properties initialise top
     * to bottom, and moving this line above LANGUAGES would make the map call see a null list
     * during initialisation. Used by getSavedCode, setCode and resolveEffectiveCode to decide
     * which codes are accepted.
     */
    private val SUPPORTED_CODES = LANGUAGES.map { it.first }.toSet()

    /**
     * Null means the preference has not been read yet in this process. Volatile makes a value
     * written by setCode on one thread visible to getSavedCode on another. Two first calls racing
     * can both read the preferences, but both then store the same validated value. Only setCode
     * keeps this field and the stored preference in step.
     */
    @Volatile
    private var cachedSavedCode: String? = null

    /** Saved language code; defaults to Vietnamese when nothing valid is stored. */
    fun getSavedCode(ctx: Context): String = cachedSavedCode ?: run {
        // applicationContext is used so any Context the caller has works the same, for example an
        // Activity or a Service. The file is opened only on a cache miss, so after the first call
        // t never touches preferences again.
        val prefs = ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // "vi" is the default when nothing is stored, and the Elvis guards the platform-nullable
        // return. As a result, a fresh install starts in Vietnamese rather than the system
        // language: resolveEffectiveCode only consults the system locale after the user has
        // explicitly saved AUTO.
        val code = prefs.getString(KEY_CODE, "vi") ?: "vi"
        // Keeps AUTO or any code in SUPPORTED_CODES and replaces anything else with "vi". For
        // example, a stored "de" reads back as "vi", while a stored "ko" stays "ko".
        val valid = if (code == AUTO || SUPPORTED_CODES.contains(code)) code else "vi"
        // Caching happens before returning, so later calls take the fast path above. A replaced
        // invalid value is only corrected in memory; the preference itself still holds the old
        // string until setCode writes a new one.
        cachedSavedCode = valid
        valid
    }

    /**
     * Stores the user's choice. It never throws on an unknown code; it coerces the code with the
     * same rule getSavedCode uses, so the cache and the stored value cannot disagree about
     * validity.
     */
    fun setCode(ctx: Context, code: String) {
        // Unknown codes become "vi" rather than being rejected. For example, setCode(ctx, "tl")
        // stores "vi", not "fil", because the tl-to-fil mapping exists only for the system
        // language in resolveEffectiveCode.
        val valid = if (code == AUTO || SUPPORTED_CODES.contains(code)) code else "vi"
        // The cache is updated before the preference write, so any t or getSavedCode call right
        // after this returns text in the new language without waiting for storage.
        cachedSavedCode = valid
        // apply() commits to the in-memory preferences at once and writes to disk in the
        // background, so this call does not block the caller. The cache set above already makes
        // the new value visible to this object.
        ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CODE, valid).apply()
    }

    /** Effective language code used for lookups. */
    fun resolveEffectiveCode(ctx: Context): String {
        // Goes through the cache, so repeated lookups from t cost only a field read after the
        // first one. The result is always AUTO or a member of SUPPORTED_CODES.
        val saved = getSavedCode(ctx)
        // Any explicit choice wins outright, and the system locale is ignored. Because of the
        // validation in getSavedCode, this returned value is always a key of TABLES.
        if (saved != AUTO) return saved
        // The language is lowercased with Locale.US so the result does not change with the
        // device's own case rules. Only the language part is used, so a region such as fr-CA
        // becomes "fr".
        val sys = Locale.getDefault().language.lowercase(Locale.US)
        // Tagalog: map legacy `tl` to `fil`; Indonesian: map legacy `in` to `id`.
        if (sys == "tl") return "fil"
        if (sys == "in") return "id"
        // System languages outside the list fall back to "en", not the "vi" default used for
        // stored values. For example, a system language of "fr" gives "fr" and "de" gives "en",
        // and "tl" and "in" were already turned into "fil" and "id" above. Every value returned
        // here is a key of TABLES.
        return if (SUPPORTED_CODES.contains(sys)) sys else "en"
    }

    /** Native name of the language the user actually sees. */
    fun displayLanguageName(ctx: Context, code: String): String =
        if (code == AUTO) t(ctx, "language_auto")
        else LANGUAGES.firstOrNull { it.first == code }?.second ?: "English"

    /**
     * Translate [key] for the current effective language. Missing keys fall back
     * to English, then to the key itself (so an untranslated key is visible, not blank).
     */
    fun t(ctx: Context, key: String): String {
        // Resolved again on every call, so a setCode or a system language change while AUTO is
        // saved takes effect on the next lookup without restarting anything.
        val lang = resolveEffectiveCode(ctx)
        // Three-step fallback. For example, with lang "es" and key "usb_title", ES has no entry,
        // so EN gives "USB OTG Connection"; an unknown key such as "foo" comes back as "foo".
        // Because resolveEffectiveCode only returns TABLES keys, the `?: EN` branch is reached
        // only if a code is in LANGUAGES but missing from TABLES.
        return (TABLES[lang] ?: EN)[key] ?: EN[key] ?: key
    }

    // ─────────────────────────────────────────────────────────────────────
    // Dictionary: English baseline + non-English overrides per language.
    // ─────────────────────────────────────────────────────────────────────

    private val EN = mapOf(
        // login
        "app_name" to "Phone ID",
        "app_tagline" to "USB OTG Hardware Diagnostics",
        "login_account" to "Account ID",
        "login_account_hint" to "Enter account ID",
        "login_password" to "Password",
        "login_password_hint" to "Enter password",
        "login_remember" to "Remember account",
        "login_sign_in" to "Sign In",
        "login_signing_in" to "Signing in…",
        "login_demo_btn" to "Preview Sample Report (Demo Mode)",
        "login_demo_desc" to "Explore full hardware diagnostics without a USB cable",
        "login_missing" to "Enter both account ID and password",

        // usb status
        "usb_title" to "USB OTG Connection",
        "status_ready" to "Ready",
        "status_offline" to "Offline",
        "hist_mode_quick" to "Quick check",
        "hist_mode_full" to "Full inspection",
        "usb_connected" to "USB OTG Connected",
        "usb_connected_desc" to "Device detected over USB-C OTG. Ready to run hardware diagnostics.",
        "usb_waiting" to "No USB Device Detected",
        "usb_waiting_desc" to "Connect a USB-C OTG cable to the target device and approve USB access.",
        "usb_badge_live" to "READY",
        "usb_badge_wait" to "WAITING",
        "usb_rescan" to "Scan USB",

        // mode
        "mode_full_title" to "Full Diagnostics",
        "mode_full_sub" to "Hardware, real battery health, component auth (reboot) & crash log",
        "mode_full_strip" to "0 credit · ~1-2 min",
        "mode_full_online_title" to "Full + iCloud / MDM / Blacklist",
        "mode_full_online_sub" to "Full cable diagnostics + online Find My, hidden MDM, SIM Lock & Blacklist",
        "mode_full_online_strip" to "1 credit (0 if cached) · ~1-2 min",
        "mode_quick_title" to "Quick Inspection",
        "mode_quick_sub" to "Quick read of IMEI, serial and real battery, no reboot",
        "mode_quick_strip" to "Fast readout · ~15s",
        "checking_skip_reboot" to "Skip reboot (keep Phase 1 report)",
        "mode_demo_title" to "Sample Report (Demo Mode)",
        "mode_demo_sub" to "Inspect a realistic hardware report without connecting a cable",
        "mode_demo_strip" to "Interactive preview for testing",

        // home + bottom nav
        "home_pending_queue" to "Pending sync reports — auto-sync when online",
        "nav_home" to "Home",
        "nav_history" to "History",
        "nav_settings" to "Settings",

        // checking
        "checking_title" to "Diagnostics Running",
        "checking_stage_1" to "Reading hardware & battery data…",
        "checking_stage_2" to "Rebooting & verifying components…",
        "checking_stage_3" to "Generating diagnostic report…",
        "checking_pair_title" to "Action required on target device",
        "checking_pair_msg" to "Tap Trust and enter passcode on the connected device",
        "checking_unlock_msg" to "Unlock the connected device screen",
        "checking_keep_cable" to "Keep the USB OTG cable connected",
        "checking_note" to "Notice",
        "checking_err_title" to "Diagnostics Not Completed",
        "checking_back_home" to "Back to Home",

        // result
        "result_title" to "Diagnostic Report",
        "result_pass" to "Passed",
        "result_warn" to "Review Notes",
        "result_fail" to "Hardware Alert",
        "result_demo_badge" to "Sample Data (Demo Mode)",
        "result_synced" to "Synced",
        "result_pending" to "Saved locally — auto-sync when online",
        "result_retry" to "Sync Now",
        "result_device_info" to "Device Overview",
        "result_hw_details" to "Hardware & Component Details",
        "result_next_device" to "Inspect Another Device",
        "result_back" to "Back",

        // history
        "history_title" to "History",
        "history_search_hint" to "Search by IMEI, Serial or model…",
        "history_empty" to "No diagnostic reports yet.",
        "history_no_match" to "No matching reports found.",
        "history_open_detail" to "Tap to view component serials & details",
        "history_refresh" to "Refresh",

        // settings
        "settings_title" to "Settings",
        "settings_group_account" to "ACCOUNT & DIAGNOSTICS",
        "settings_group_general" to "GENERAL",
        "settings_my_profile" to "Dashboard",
        "settings_my_profile_sub" to "View profile, check quota & recent reports",
        "settings_admin" to "Admin Console",
        "settings_admin_sub" to "Manage staff accounts, quota & security",
        "settings_sync" to "Sync Queue",
        "settings_synced_all" to "All reports synced",
        "settings_language" to "Language",
        "settings_demo" to "Sample Report (Demo Mode)",
        "settings_demo_sub" to "View a complete hardware diagnostic example",
        "settings_privacy" to "Privacy & Data Policy",
        "settings_privacy_sub" to "Hardware diagnostics only — minimal permissions",
        "settings_about" to "About Phone ID",
        "settings_about_sub" to "Version 1.3.0 · USB OTG Diagnostics",
        "settings_share" to "Share Phone ID",
        "settings_share_sub" to "Send the app name to a colleague",
        "settings_guide" to "How to use",
        "settings_guide_sub" to "Quick steps to run a check",
        "settings_terms" to "Terms of use",
        "settings_terms_sub" to "Rules for using the app",
        "settings_wipe" to "Clear data on this device",
        "settings_wipe_sub" to "Remove saved history from this device",
        "settings_wipe_confirm" to "Remove the history saved on this device? Reports not yet sent are kept, and history reloads when online.",
        "settings_wiped" to "Saved history cleared",
        "settings_share_body" to "Phone ID - iPhone diagnostics over USB OTG.",
        "settings_guide_body" to "1. Connect the iPhone with a USB OTG cable.\n2. Allow access on both phones when asked.\n3. Choose Quick or Full check.\n4. Review the result and export the PDF.",
        "settings_terms_body" to "Use Phone ID only on devices you own or are authorised to check. Results are a technical reference and not a guarantee of the device's value or condition.",
        "hist_view_detail" to "View details",
        "settings_sign_out" to "Sign Out",

        // language sheet
        "language_title" to "Language",
        "language_auto" to "Automatic (System)",

        // privacy + about dialogs
        "privacy_title" to "Privacy & Diagnostics",
        "privacy_body" to "Phone ID is a USB OTG hardware diagnostics utility for repair shops and technicians.\n\n• Permissions used: USB Host (UsbManager) to read hardware descriptors over USB-C OTG, and Internet to synchronize diagnostic reports with your team workspace.\n• Phone ID never reads personal photos, messages, contacts, call logs, or private user files from connected devices.\n• All inspection records contain only device model, hardware serials, battery telemetry, and system crash summaries.",
        "about_title" to "About Phone ID",
        "about_body" to "Phone ID is a mobile USB OTG hardware diagnostics companion designed for quick, transparent device inspection.\n\nKey capabilities:\n• Hardware model, storage, IMEI & serial readout\n• Real battery capacity vs iOS Settings % comparison\n• Component serial manufacturing date verification\n• System stability & crash summary diagnostics\n• Export the result as a PDF",

        // common
        "btn_back" to "Back",

        // misc
        "toast_connect_usb" to "Connect a USB OTG cable and grant USB permission first",

        // result keys
        "kv_model" to "Device Model",
        "kv_storage" to "Storage",
        "kv_color" to "Color",
        "kv_os" to "OS Version",
        "kv_icloud" to "Account & Management",
        "kv_battery" to "Battery & Cycles",
        "kv_components" to "Components",
        "kv_stability" to "System Stability",

        // ── Home / Quick Check / OTG Utilities ──
        "home_quick_check_btn" to "Quick Check (15s)",
        "home_quick_check_sub" to "Read IMEI, Serial & real battery without reboot",
        "otg_tools_title" to "USB OTG Utilities",
        "otg_tools_sub" to "Restart, power off, live charging meter & Recovery mode",
        "otg_tools_need_cable" to "Connect an iPhone via USB OTG cable to use utilities",
        "otg_reboot_btn" to "Restart iPhone",
        "otg_reboot_confirm" to "Restart the connected iPhone now?",
        "otg_reboot_done" to "Restart command sent",
        "otg_shutdown_btn" to "Power Off",
        "otg_shutdown_confirm" to "Power off the connected iPhone now?",
        "otg_shutdown_done" to "Power off command sent",
        "otg_charge_live_title" to "Live Charging Meter",
        "otg_charge_live_sub" to "Real-time voltage, current, wattage & battery temperature",
        "otg_charge_voltage" to "Voltage",
        "otg_charge_current" to "Current",
        "otg_charge_power" to "Power",
        "otg_charge_temp" to "Temperature",
        "otg_charge_level" to "Battery Level",
        "otg_charge_stop" to "Stop Live Reading",
        "otg_recovery_title" to "Recovery / DFU Mode",
        "otg_recovery_enter" to "Enter Recovery Mode",
        "otg_recovery_enter_confirm" to "Put the connected iPhone into Recovery Mode?",
        "otg_recovery_exit" to "Exit Recovery Mode",
        "otg_recovery_dfu_guide" to "DFU mode requires physical button sequence on the iPhone",

        // ── Quick IMEI / Serial Lookup ──
        "quick_imei_title" to "Quick IMEI / Serial Lookup",
        "quick_imei_sub" to "Check iCloud, MDM, Blacklist & SIM Lock without a cable",
        "quick_imei_hint" to "Enter 15-digit IMEI or Serial Number",
        "quick_imei_btn" to "Check Now",
        "quick_imei_checking" to "Checking IMEI / Serial…",
        "quick_imei_invalid" to "Enter a valid IMEI (15 digits) or Serial (8–14 chars)",
        "quick_imei_icloud" to "iCloud / Find My",
        "quick_imei_mdm" to "MDM Lock",
        "quick_imei_blacklist" to "GSMA Blacklist",
        "quick_imei_simlock" to "SIM Lock",

        // ── Result Enhancements (QR / Copy / Cosmetic / Note / Compare) ──
        "result_qr_btn" to "Report QR Code",
        "result_qr_title" to "Scan to View Report",
        "result_qr_sub" to "Scan this QR code to open the online diagnostic report",
        "result_qr_unavailable" to "Sync this report first to generate an online QR code",
        "result_copy_summary_btn" to "Copy 5-Line Summary",
        "result_copy_summary_done" to "5-line summary copied to clipboard",
        "cosmetic_photos_title" to "Cosmetic Photos",
        "cosmetic_photos_sub" to "Attach front, back & frame photos to this inspection",
        "cosmetic_photos_add" to "Add Photo",
        "cosmetic_photos_empty" to "No cosmetic photos attached",
        "cosmetic_photos_delete" to "Remove Photo",
        "internal_note_title" to "Internal Note",
        "internal_note_hint" to "Enter trade-in price, customer note or repair remarks…",
        "internal_note_save" to "Save Note",
        "internal_note_saved" to "Internal note saved",
        "internal_note_save_failed" to "Saved locally — will sync when online",
        "compare_title" to "Compare 2 Inspections",
        "compare_sub" to "Compare battery, components & status between two reports",
        "compare_select_hint" to "Select 2 reports from History to compare",
        "compare_btn" to "Compare",
        "compare_before" to "Earlier Check",
        "compare_after" to "Latest Check",
        "compare_no_diff" to "No differences detected",
        "compare_changed" to "Changed",

        // ── Update check ──
        "settings_check_update" to "Check for APK Update",
        "settings_check_update_sub" to "Check latest version from server",
        "update_checking" to "Checking for updates…",
        "update_up_to_date" to "You are on the latest version",
        "update_available_title" to "New Version Available",
        "update_download_btn" to "Download APK",
        "update_later_btn" to "Later",
        "update_failed" to "Could not check for updates"
    )

    /**
     * Vietnamese table, the language getSavedCode falls back to. Unlike the other non-English
     * tables, it translates EN section by section, including the long privacy, about, guide and
     * terms texts, so Vietnamese screens rarely fall through to English.
     */
    private val VI = mapOf(
        // login
        "app_name" to "Phone ID",
        "app_tagline" to "Kiểm định iPhone, iPad bằng thiết bị Android qua cáp OTG",
        "login_account" to "Tài khoản (Nick)",
        "login_account_hint" to "Nhập nick",
        "login_password" to "Mật khẩu",
        "login_password_hint" to "Nhập mật khẩu",
        "login_remember" to "Ghi nhớ tài khoản",
        "login_sign_in" to "Đăng nhập",
        "login_signing_in" to "Đang đăng nhập…",
        "login_demo_btn" to "Xem báo cáo mẫu (Chế độ Demo)",
        "login_demo_desc" to "Trải nghiệm đầy đủ bảng kiểm phần cứng không cần cắm cáp",
        "login_missing" to "Nhập đầy đủ tài khoản và mật khẩu",

        // usb status
        "usb_title" to "Kết nối USB OTG",
        "status_ready" to "Sẵn sàng",
        "status_offline" to "Chưa có mạng",
        "hist_mode_quick" to "Kiểm nhanh",
        "hist_mode_full" to "Toàn diện",
        "usb_connected" to "Đã kết nối cáp USB OTG",
        "usb_connected_desc" to "Đã nhận thiết bị qua cáp USB-C OTG. Sẵn sàng chẩn đoán phần cứng.",
        "usb_waiting" to "Chưa nhận thiết bị USB",
        "usb_waiting_desc" to "Cắm cáp USB-C OTG sang máy cần kiểm và xác nhận quyền USB.",
        "usb_badge_live" to "SẴN SÀNG",
        "usb_badge_wait" to "ĐANG CHỜ",
        "usb_rescan" to "Quét USB",

        // mode
        "mode_full_title" to "Kiểm định toàn diện",
        "mode_full_sub" to "Kiểm tra linh kiện, độ chai pin thật, tính nguyên bản & độ ổn định máy",
        "mode_full_strip" to "0 lượt · khoảng 1–2 phút",
        "mode_full_online_title" to "Toàn diện + Khóa / MDM / Blacklist",
        "mode_full_online_sub" to "Kiểm định phần cứng đầy đủ kèm kiểm tra khóa iCloud, MDM ẩn, khóa mạng & Blacklist",
        "mode_full_online_strip" to "1 lượt (IMEI đã tra: 0 lượt) · ~1–2 phút",
        "mode_quick_title" to "Kiểm nhanh",
        "mode_quick_sub" to "Đọc nhanh IMEI, Serial và pin thực tế, không khởi động lại máy",
        "mode_quick_strip" to "Đọc nhanh tức thì · ~15 giây",
        "checking_skip_reboot" to "Bỏ qua khởi động lại (lấy kết quả Pha 1)",
        "mode_demo_title" to "Báo cáo mẫu (Demo Mode)",
        "mode_demo_sub" to "Xem trước phiếu chẩn đoán phần cứng đầy đủ mà không cần cáp",
        "mode_demo_strip" to "Bản mô phỏng kiểm thử trực tiếp",

        // home + bottom nav
        "home_pending_queue" to "Phiếu đang chờ đồng bộ — tự gửi khi có mạng",
        "nav_home" to "Trang chủ",
        "nav_history" to "Lịch sử",
        "nav_settings" to "Cài đặt",

        // checking
        "checking_title" to "Đang kiểm định",
        "checking_stage_1" to "Đang kiểm tra thông tin máy…",
        "checking_stage_2" to "Đang kiểm tra & xác thực linh kiện…",
        "checking_stage_3" to "Đang hoàn thiện phiếu kiểm định…",
        "checking_pair_title" to "Thao tác trên iPhone",
        "checking_pair_msg" to "Bấm \"Tin cậy\" và nhập mật mã trên iPhone.",
        "checking_unlock_msg" to "Mở khoá màn hình iPhone để tiếp tục.",
        "checking_keep_cable" to "Giữ nguyên cáp USB OTG, không rút cáp",
        "checking_note" to "Lưu ý",
        "checking_err_title" to "Chưa hoàn tất chẩn đoán",
        "checking_back_home" to "Quay lại Trang chủ",

        // result
        "result_title" to "Báo cáo chẩn đoán",
        "result_pass" to "Đạt chuẩn",
        "result_warn" to "Cần lưu ý",
        "result_fail" to "Cảnh báo phần cứng",
        "result_demo_badge" to "Dữ liệu mẫu (Chế độ Demo)",
        "result_synced" to "Đã đồng bộ",
        "result_pending" to "Đã lưu cục bộ — tự đồng bộ khi có mạng",
        "result_retry" to "Đồng bộ ngay",
        "result_device_info" to "Tổng quan thiết bị",
        "result_hw_details" to "Chi tiết phần cứng & Mã linh kiện",
        "result_next_device" to "Kiểm thiết bị khác",
        "result_back" to "Quay lại",

        // history
        "history_title" to "Lịch sử",
        "history_search_hint" to "Tìm theo IMEI, Serial hoặc đời máy…",
        "history_empty" to "Chưa có báo cáo chẩn đoán nào.",
        "history_no_match" to "Không tìm thấy kết quả phù hợp.",
        "history_open_detail" to "Chạm để xem chi tiết linh kiện & mã Serial",
        "history_refresh" to "Làm mới",

        // settings
        "settings_title" to "Cài đặt",
        "settings_group_account" to "TÀI KHOẢN & CHẨN ĐOÁN",
        "settings_group_general" to "CHUNG",
        "settings_my_profile" to "Dashboard",
        "settings_my_profile_sub" to "Xem hồ sơ, lượt tra và báo cáo gần đây",
        "settings_admin" to "Quản trị hệ thống",
        "settings_admin_sub" to "Quản lý nick nhân viên, lượt tra và bảo mật",
        "settings_sync" to "Hàng chờ đồng bộ",
        "settings_synced_all" to "Đã đồng bộ hết",
        "settings_language" to "Ngôn ngữ",
        "settings_demo" to "Báo cáo mẫu (Demo Mode)",
        "settings_demo_sub" to "Xem ví dụ phiếu chẩn đoán phần cứng đầy đủ",
        "settings_privacy" to "Quyền riêng tư & Dữ liệu",
        "settings_privacy_sub" to "Chỉ chẩn đoán phần cứng — quyền tối thiểu",
        "settings_about" to "Giới thiệu Phone ID",
        "settings_about_sub" to "Phiên bản 1.3.0 · Chẩn đoán USB OTG",
        "settings_share" to "Chia sẻ Phone ID",
        "settings_share_sub" to "Gửi tên ứng dụng cho đồng nghiệp",
        "settings_guide" to "Hướng dẫn sử dụng",
        "settings_guide_sub" to "Các bước kiểm một máy",
        "settings_terms" to "Điều khoản sử dụng",
        "settings_terms_sub" to "Quy định khi dùng ứng dụng",
        "settings_wipe" to "Xoá dữ liệu trên máy",
        "settings_wipe_sub" to "Xoá lịch sử đã lưu trên điện thoại này",
        "settings_wipe_confirm" to "Xoá lịch sử đã lưu trên điện thoại này? Báo cáo chưa gửi vẫn được giữ, lịch sử sẽ tải lại khi có mạng.",
        "settings_wiped" to "Đã xoá lịch sử lưu trên máy",
        "settings_share_body" to "Phone ID - kiểm tra iPhone qua cáp USB OTG.",
        "settings_guide_body" to "1. Cắm iPhone bằng cáp USB OTG.\n2. Cho phép truy cập trên cả hai máy khi được hỏi.\n3. Chọn Kiểm nhanh hoặc Kiểm toàn diện.\n4. Xem kết quả và xuất PDF.",
        "settings_terms_body" to "Chỉ dùng Phone ID trên thiết bị của bạn hoặc thiết bị bạn được phép kiểm tra. Kết quả chỉ mang tính tham khảo kỹ thuật, không bảo đảm giá trị hay tình trạng của máy.",
        "hist_view_detail" to "Xem chi tiết",
        "settings_sign_out" to "Đăng xuất",

        // language sheet
        "language_title" to "Ngôn ngữ",
        "language_auto" to "Tự động (Theo máy)",

        // privacy + about
        "privacy_title" to "Quyền riêng tư & Chẩn đoán",
        "privacy_body" to "Phone ID là công cụ chẩn đoán phần cứng qua USB OTG dành cho kỹ thuật viên và cửa hàng thiết bị di động.\n\n• Quyền sử dụng: Chỉ dùng USB Host (UsbManager) để đọc thông số phần cứng qua cáp USB-C OTG và Internet để đồng bộ phiếu báo cáo.\n• Phone ID tuyệt đối không đọc ảnh, tin nhắn, danh bạ, lịch sử cuộc gọi hay dữ liệu cá nhân trên thiết bị kết nối.\n• Phiếu báo cáo chỉ chứa đời máy, mã Serial linh kiện, dung lượng pin thực tế và tóm tắt nhật ký ổn định hệ thống.",
        "about_title" to "Giới thiệu Phone ID",
        "about_body" to "Phone ID là công cụ chẩn đoán phần cứng cầm tay qua cáp USB OTG giúp kiểm tra minh bạch và nhanh chóng.\n\nTính năng chính:\n• Đọc đời máy, dung lượng, IMEI và Serial\n• Đối chiếu dung lượng pin thực tế với % trên Cài đặt iOS\n• Kiểm tra mã Serial và ngày sản xuất linh kiện\n• Tóm tắt độ ổn định của hệ thống\n• Xuất kết quả kiểm định ra PDF",

        // common
        "btn_back" to "Quay lại",

        // misc
        "toast_connect_usb" to "Hãy cắm cáp USB OTG và cấp quyền kết nối USB trước",

        // result keys
        "kv_model" to "Đời máy",
        "kv_storage" to "Dung lượng",
        "kv_color" to "Màu sắc",
        "kv_os" to "Phiên bản HĐH",
        "kv_icloud" to "Tài khoản & Quản lý",
        "kv_battery" to "Pin & Chu kỳ sạc",
        "kv_components" to "Linh kiện",
        "kv_stability" to "Độ ổn định hệ thống",

        // ── Home / Quick Check / OTG Utilities ──
        "home_quick_check_btn" to "Kiểm nhanh 15s",
        "home_quick_check_sub" to "Đọc IMEI, Serial & pin thực tế không cần khởi động lại",
        "otg_tools_title" to "Tiện ích cáp OTG",
        "otg_tools_sub" to "Khởi động lại, tắt nguồn, đo dòng sạc & chế độ Recovery",
        "otg_tools_need_cable" to "Cắm iPhone qua cáp USB OTG để dùng tiện ích",
        "otg_reboot_btn" to "Khởi động lại",
        "otg_reboot_confirm" to "Khởi động lại iPhone đang cắm cáp ngay bây giờ?",
        "otg_reboot_done" to "Đã gửi lệnh khởi động lại",
        "otg_shutdown_btn" to "Tắt nguồn",
        "otg_shutdown_confirm" to "Tắt nguồn iPhone đang cắm cáp ngay bây giờ?",
        "otg_shutdown_done" to "Đã gửi lệnh tắt nguồn",
        "otg_charge_live_title" to "Đo dòng sạc Live",
        "otg_charge_live_sub" to "Theo dõi điện áp, dòng sạc, công suất & nhiệt độ pin trực tiếp",
        "otg_charge_voltage" to "Điện áp",
        "otg_charge_current" to "Dòng sạc",
        "otg_charge_power" to "Công suất",
        "otg_charge_temp" to "Nhiệt độ",
        "otg_charge_level" to "Mức pin",
        "otg_charge_stop" to "Dừng đo",
        "otg_recovery_title" to "Chế độ Recovery / DFU",
        "otg_recovery_enter" to "Vào chế độ Recovery",
        "otg_recovery_enter_confirm" to "Đưa iPhone đang cắm cáp vào chế độ Recovery?",
        "otg_recovery_exit" to "Thoát chế độ Recovery",
        "otg_recovery_dfu_guide" to "Chế độ DFU cần bấm tổ hợp phím vật lý trực tiếp trên iPhone",

        // ── Quick IMEI / Serial Lookup ──
        "quick_imei_title" to "Tra nhanh IMEI / Serial",
        "quick_imei_sub" to "Tra khóa iCloud, MDM, Blacklist & SIM Lock không cần cắm cáp",
        "quick_imei_hint" to "Nhập IMEI 15 số hoặc mã Serial",
        "quick_imei_btn" to "Tra ngay",
        "quick_imei_checking" to "Đang tra IMEI / Serial…",
        "quick_imei_invalid" to "Nhập IMEI 15 chữ số hoặc Serial hợp lệ (8–14 ký tự)",
        "quick_imei_icloud" to "iCloud / Find My",
        "quick_imei_mdm" to "Khóa MDM",
        "quick_imei_blacklist" to "Blacklist GSMA",
        "quick_imei_simlock" to "Khóa mạng (SIM Lock)",

        // ── Result Enhancements (QR / Copy / Cosmetic / Note / Compare) ──
        "result_qr_btn" to "Mã QR phiếu",
        "result_qr_title" to "Quét mã xem phiếu",
        "result_qr_sub" to "Quét mã QR này để mở phiếu kiểm định trực tuyến",
        "result_qr_unavailable" to "Cần đồng bộ phiếu lên hệ thống trước để tạo mã QR",
        "result_copy_summary_btn" to "Copy tóm tắt 5 dòng",
        "result_copy_summary_done" to "Đã sao chép tóm tắt 5 dòng",
        "cosmetic_photos_title" to "Ảnh ngoại hình",
        "cosmetic_photos_sub" to "Chụp hoặc gắn ảnh mặt trước, mặt sau & khung viền vào phiếu",
        "cosmetic_photos_add" to "Thêm ảnh",
        "cosmetic_photos_empty" to "Chưa có ảnh ngoại hình",
        "cosmetic_photos_delete" to "Xoá ảnh",
        "internal_note_title" to "Ghi chú nội bộ",
        "internal_note_hint" to "Nhập giá thu, ghi chú khách hoặc lưu ý sửa chữa…",
        "internal_note_save" to "Lưu ghi chú",
        "internal_note_saved" to "Đã lưu ghi chú nội bộ",
        "internal_note_save_failed" to "Đã lưu trên máy — sẽ đồng bộ khi có mạng",
        "compare_title" to "So sánh 2 lần kiểm",
        "compare_sub" to "Đối chiếu pin, linh kiện & tình trạng giữa hai phiếu kiểm",
        "compare_select_hint" to "Chọn 2 phiếu trong Lịch sử để so sánh",
        "compare_btn" to "So sánh",
        "compare_before" to "Lần trước",
        "compare_after" to "Lần sau",
        "compare_no_diff" to "Không có thay đổi",
        "compare_changed" to "Có thay đổi",

        // ── Update check ──
        "settings_check_update" to "Kiểm tra cập nhật APK",
        "settings_check_update_sub" to "Kiểm tra phiên bản mới nhất từ máy chủ",
        "update_checking" to "Đang kiểm tra phiên bản mới…",
        "update_up_to_date" to "Bạn đang dùng phiên bản mới nhất",
        "update_available_title" to "Có phiên bản mới",
        "update_download_btn" to "Tải APK",
        "update_later_btn" to "Để sau",
        "update_failed" to "Không kiểm tra được cập nhật"
    )

    /**
     * Spanish translates only a short subset: login labels, USB status headlines, mode titles,
     * navigation, result verdicts, history and main settings labels. Every other key, for example
     * login_password_hint or privacy_body, is served in English by the fallback in t, so a Spanish
     * screen can mix both languages.
     */
    private val ES = mapOf(
        "app_tagline" to "Diagnóstico de hardware USB OTG",
        "login_account" to "Cuenta",
        "login_password" to "Contraseña",
        "login_remember" to "Recordar cuenta",
        "login_sign_in" to "Iniciar sesión",
        "login_demo_btn" to "Ver informe de muestra (Modo Demo)",
        "usb_connected" to "USB OTG conectado",
        "usb_waiting" to "Sin dispositivo USB",
        "usb_badge_live" to "LISTO",
        "usb_badge_wait" to "ESPERA",
        "mode_full_title" to "Diagnóstico completo",
        "mode_full_sub" to "Series de componentes, salud de batería, arranque y registros",
        "mode_quick_title" to "Inspección rápida",
        "mode_quick_sub" to "Leer IMEI, serie, batería y registros sin reiniciar",
        "mode_demo_title" to "Informe de muestra (Demo)",
        "mode_demo_sub" to "Explora un informe completo sin conectar cable",
        "nav_home" to "Inicio",
        "nav_history" to "Historial",
        "nav_settings" to "Ajustes",
        "result_title" to "Informe de diagnóstico",
        "result_pass" to "Aprobado",
        "result_warn" to "Revisar notas",
        "result_fail" to "Alerta de hardware",
        "result_next_device" to "Inspeccionar otro equipo",
        "history_title" to "Historial",
        "history_search_hint" to "Buscar por IMEI, Serie o modelo…",
        "settings_title" to "Ajustes",
        "settings_language" to "Idioma",
        "settings_privacy" to "Privacidad y datos",
        "settings_about" to "Acerca de Phone ID",
        "settings_sign_out" to "Cerrar sesión",
        "language_title" to "Idioma",
        "language_auto" to "Automático (Sistema)",
        "btn_back" to "Atrás"
    )

    /**
     * French subset of keys. Missing keys resolve to English through t, for example usb_title and
     * checking_title, and app_name comes from EN because no non-English table except VI defines
     * it.
     */
    private val FR = mapOf(
        "app_tagline" to "Diagnostic matériel USB OTG",
        "login_account" to "Identifiant",
        "login_password" to "Mot de passe",
        "login_remember" to "Mémoriser le compte",
        "login_sign_in" to "Se connecter",
        "login_demo_btn" to "Aperçu du rapport exemple (Mode Démo)",
        "usb_connected" to "USB OTG connecté",
        "usb_waiting" to "Aucun appareil USB",
        "usb_badge_live" to "PRÊT",
        "usb_badge_wait" to "ATTENTE",
        "mode_full_title" to "Diagnostic complet",
        "mode_full_sub" to "Numéros de série, batterie, vérification démarrage et journaux",
        "mode_quick_title" to "Inspection rapide",
        "mode_quick_sub" to "Lire IMEI, série, batterie et journaux sans redémarrer",
        "mode_demo_title" to "Rapport exemple (Démo)",
        "mode_demo_sub" to "Tester un rapport matériel complet sans câble",
        "nav_home" to "Accueil",
        "nav_history" to "Historique",
        "nav_settings" to "Paramètres",
        "result_title" to "Rapport de diagnostic",
        "result_pass" to "Conforme",
        "result_warn" to "À vérifier",
        "result_fail" to "Alerte matérielle",
        "result_next_device" to "Inspecter un autre appareil",
        "history_title" to "Historique",
        "history_search_hint" to "Rechercher par IMEI, série ou modèle…",
        "settings_title" to "Paramètres",
        "settings_language" to "Langue",
        "settings_privacy" to "Confidentialité",
        "settings_about" to "À propos de Phone ID",
        "settings_sign_out" to "Déconnexion",
        "language_title" to "Langue",
        "language_auto" to "Automatique (Système)",
        "btn_back" to "Retour"
    )

    /**
     * Portuguese subset, reached for a saved "pt" or a system language of "pt", including pt-BR
     * because only the language part is compared. Keys absent here come from EN.
     */
    private val PT = mapOf(
        "app_tagline" to "Diagnóstico de hardware USB OTG",
        "login_account" to "Conta",
        "login_password" to "Senha",
        "login_remember" to "Lembrar conta",
        "login_sign_in" to "Entrar",
        "login_demo_btn" to "Ver relatório de amostra (Modo Demo)",
        "usb_connected" to "USB OTG conectado",
        "usb_waiting" to "Nenhum dispositivo USB",
        "usb_badge_live" to "PRONTO",
        "usb_badge_wait" to "AGUARDANDO",
        "mode_full_title" to "Diagnóstico completo",
        "mode_full_sub" to "Séries de componentes, bateria, boot e registros",
        "mode_quick_title" to "Inspeção rápida",
        "mode_quick_sub" to "Ler IMEI, série, bateria e registros sem reiniciar",
        "mode_demo_title" to "Relatório de amostra (Demo)",
        "mode_demo_sub" to "Visualizar um relatório completo sem cabo",
        "nav_home" to "Início",
        "nav_history" to "Histórico",
        "nav_settings" to "Configurações",
        "result_title" to "Relatório de diagnóstico",
        "result_pass" to "Aprovado",
        "result_warn" to "Revisar notas",
        "result_fail" to "Alerta de hardware",
        "result_next_device" to "Inspecionar outro aparelho",
        "history_title" to "Histórico",
        "history_search_hint" to "Buscar por IMEI, Série ou modelo…",
        "settings_title" to "Configurações",
        "settings_language" to "Idioma",
        "settings_privacy" to "Privacidade e dados",
        "settings_about" to "Sobre o Phone ID",
        "settings_sign_out" to "Sair",
        "language_title" to "Idioma",
        "language_auto" to "Automático (Sistema)",
        "btn_back" to "Voltar"
    )

    /**
     * Indonesian table, selected by the code "id" from a saved choice. When AUTO is saved, it is
     * used when the system language is "id" or its legacy code "in".
     */
    private val ID = mapOf(
        "app_tagline" to "Diagnostik Perangkat Keras USB OTG",
        "login_account" to "Akun",
        "login_password" to "Kata sandi",
        "login_remember" to "Ingat akun",
        "login_sign_in" to "Masuk",
        "login_demo_btn" to "Lihat Laporan Contoh (Mode Demo)",
        "usb_connected" to "USB OTG Terhubung",
        "usb_waiting" to "Perangkat USB Belum Terhubung",
        "usb_badge_live" to "SIAP",
        "usb_badge_wait" to "MENUNGGU",
        "mode_full_title" to "Diagnostik Lengkap",
        "mode_full_sub" to "Serial komponen, kesehatan baterai, verifikasi boot & log",
        "mode_quick_title" to "Pemeriksaan Cepat",
        "mode_quick_sub" to "Baca IMEI, serial, baterai & log tanpa restart",
        "mode_demo_title" to "Laporan Contoh (Mode Demo)",
        "mode_demo_sub" to "Coba lihat laporan diagnostik lengkap tanpa kabel",
        "nav_home" to "Beranda",
        "nav_history" to "Riwayat",
        "nav_settings" to "Pengaturan",
        "result_title" to "Laporan Diagnostik",
        "result_pass" to "Lulus",
        "result_warn" to "Perlu Catatan",
        "result_fail" to "Peringatan Hardware",
        "result_next_device" to "Periksa Perangkat Lain",
        "history_title" to "Riwayat",
        "history_search_hint" to "Cari IMEI, Serial atau model…",
        "settings_title" to "Pengaturan",
        "settings_language" to "Bahasa",
        "settings_privacy" to "Privasi & Data",
        "settings_about" to "Tentang Phone ID",
        "settings_sign_out" to "Keluar",
        "language_title" to "Bahasa",
        "language_auto" to "Otomatis (Sistem)",
        "btn_back" to "Kembali"
    )

    // Tagalog / Filipino (fil).
    private val FIL = mapOf(
        "app_tagline" to "USB OTG Hardware Diagnostics",
        "login_account" to "Account ID",
        "login_password" to "Password",
        "login_remember" to "Tandaan ang account",
        "login_sign_in" to "Mag-sign in",
        "login_demo_btn" to "Tingnan ang Sample Report (Demo Mode)",
        "usb_connected" to "Nakakonekta ang USB OTG",
        "usb_waiting" to "Walang nakitang USB device",
        "usb_badge_live" to "HANDA",
        "usb_badge_wait" to "NAGHIHINTAY",
        "mode_full_title" to "Buong Diagnostics",
        "mode_full_sub" to "Serial ng piyesa, kalusugan ng baterya at system logs",
        "mode_quick_title" to "Mabilisang Inspeksyon",
        "mode_quick_sub" to "Basahin agad ang IMEI, serial at baterya nang walang restart",
        "mode_demo_title" to "Sample Report (Demo Mode)",
        "mode_demo_sub" to "Tingnan ang halimbawa ng ulat kahit walang cable",
        "nav_home" to "Home",
        "nav_history" to "Kasaysayan",
        "nav_settings" to "Mga Setting",
        "result_title" to "Ulat ng Diagnostics",
        "result_pass" to "Pasado",
        "result_warn" to "May Paalala",
        "result_fail" to "Babala sa Hardware",
        "result_next_device" to "Suriin ang Ibang Device",
        "history_title" to "Kasaysayan",
        "history_search_hint" to "Maghanap gamit ang IMEI, Serial o modelo…",
        "settings_title" to "Mga Setting",
        "settings_language" to "Wika",
        "settings_privacy" to "Privacy at Data",
        "settings_about" to "Tungkol sa Phone ID",
        "settings_sign_out" to "Mag-sign out",
        "language_title" to "Wika",
        "language_auto" to "Awtomatiko (Sistema)",
        "btn_back" to "Bumalik"
    )

    /**
     * Hindi subset. Strings mix Devanagari with Latin terms such as USB OTG and IMEI, and any key
     * not listed falls back to the English text.
     */
    private val HI = mapOf(
        "app_tagline" to "USB OTG हार्डवेयर डायग्नोस्टिक्स",
        "login_account" to "खाता आईडी",
        "login_password" to "पासवर्ड",
        "login_remember" to "खाता याद रखें",
        "login_sign_in" to "साइन इन करें",
        "login_demo_btn" to "नमूना रिपोर्ट देखें (डेमो मोड)",
        "usb_connected" to "USB OTG कनेक्टेड",
        "usb_waiting" to "कोई USB डिवाइस नहीं मिला",
        "usb_badge_live" to "तैयार",
        "usb_badge_wait" to "प्रतीक्षा",
        "mode_full_title" to "पूर्ण डायग्नोस्टिक्स",
        "mode_full_sub" to "पार्ट्स सीरियल, बैटरी स्वास्थ्य, बूट जांच और लॉग्स",
        "mode_quick_title" to "त्वरित जांच",
        "mode_quick_sub" to "बिना रीस्टार्ट किए IMEI, सीरियल और बैटरी पढ़ें",
        "mode_demo_title" to "नमूना रिपोर्ट (डेमो मोड)",
        "mode_demo_sub" to "बिना केबल के पूरी हार्डवेयर रिपोर्ट का प्रीव्यू देखें",
        "nav_home" to "होम",
        "nav_history" to "इतिहास",
        "nav_settings" to "सेटिंग्स",
        "result_title" to "डायग्नोस्टिक रिपोर्ट",
        "result_pass" to "सफल",
        "result_warn" to "ध्यान दें",
        "result_fail" to "हार्डवेयर चेतावनी",
        "result_next_device" to "अन्य डिवाइस जांचें",
        "history_title" to "इतिहास",
        "history_search_hint" to "IMEI, सीरियल या मॉडल से खोजें…",
        "settings_title" to "सेटिंग्स",
        "settings_language" to "भाषा",
        "settings_privacy" to "गोपनीयता और डेटा",
        "settings_about" to "Phone ID के बारे में",
        "settings_sign_out" to "साइन आउट",
        "language_title" to "भाषा",
        "language_auto" to "स्वचालित (सिस्टम)",
        "btn_back" to "वापस"
    )

    /**
     * Urdu subset in Arabic script. The map only supplies strings; text direction is left to
     * whatever view displays them. Absent keys come from EN like the other partial tables.
     */
    private val UR = mapOf(
        "app_tagline" to "USB OTG ہارڈویئر تشخیص",
        "login_account" to "اکاؤنٹ آئی ڈی",
        "login_password" to "پاس ورڈ",
        "login_remember" to "اکاؤنٹ یاد رکھیں",
        "login_sign_in" to "سائن ان کریں",
        "login_demo_btn" to "نمونہ رپورٹ دیکھیں (ڈیمو موڈ)",
        "usb_connected" to "USB OTG منسلک ہے",
        "usb_waiting" to "کوئی USB ڈیوائس منسلک نہیں",
        "usb_badge_live" to "تیار",
        "usb_badge_wait" to "انتظار",
        "mode_full_title" to "مکمل تشخیص",
        "mode_full_sub" to "پرزوں کے سیریل، بیٹری کی صحت، بوٹ تصدیق اور لاگز",
        "mode_quick_title" to "فوری معائنہ",
        "mode_quick_sub" to "ری اسٹارٹ کے بغیر IMEI، سیریل اور بیٹری پڑھیں",
        "mode_demo_title" to "نمونہ رپورٹ (ڈیمو موڈ)",
        "mode_demo_sub" to "کیبل کے بغیر مکمل ہارڈویئر رپورٹ کا جائزہ لیں",
        "nav_home" to "ہوم",
        "nav_history" to "ہسٹری",
        "nav_settings" to "سیٹنگز",
        "result_title" to "تشخیصی رپورٹ",
        "result_pass" to "پاس",
        "result_warn" to "توجہ درکار",
        "result_fail" to "ہارڈویئر الرٹ",
        "result_next_device" to "دوسری ڈیوائس چیک کریں",
        "history_title" to "ہسٹری",
        "history_search_hint" to "IMEI، سیریل یا ماڈل سے تلاش کریں…",
        "settings_title" to "سیٹنگز",
        "settings_language" to "زبان",
        "settings_privacy" to "رازداری اور ڈیٹا",
        "settings_about" to "Phone ID کے بارے میں",
        "settings_sign_out" to "سائن آؤٹ",
        "language_title" to "زبان",
        "language_auto" to "خودکار (سسٹم)",
        "btn_back" to "واپس"
    )

    /**
     * Simplified Chinese subset, selected by the code "zh" whatever the system region or script,
     * because only the language part of the locale is compared. Untranslated keys show in English.
     */
    private val ZH = mapOf(
        "app_tagline" to "USB OTG 硬件诊断工具",
        "login_account" to "账号",
        "login_password" to "密码",
        "login_remember" to "记住账号",
        "login_sign_in" to "登录",
        "login_demo_btn" to "查看示例报告（演示模式）",
        "usb_connected" to "已连接 USB OTG",
        "usb_waiting" to "未检测到 USB 设备",
        "usb_badge_live" to "就绪",
        "usb_badge_wait" to "等待中",
        "mode_full_title" to "全面硬件诊断",
        "mode_full_sub" to "配件序列号、电池实测健康度、启动校验与系统日志",
        "mode_quick_title" to "快速检测",
        "mode_quick_sub" to "免重启读取 IMEI、序列号、电池与日志",
        "mode_demo_title" to "示例报告（演示模式）",
        "mode_demo_sub" to "无需数据线即可体验完整硬件检测报告",
        "nav_home" to "主页",
        "nav_history" to "历史",
        "nav_settings" to "设置",
        "result_title" to "硬件诊断报告",
        "result_pass" to "正常",
        "result_warn" to "注意事项",
        "result_fail" to "硬件异常",
        "result_next_device" to "检测下一台设备",
        "history_title" to "历史记录",
        "history_search_hint" to "按 IMEI、序列号或机型搜索…",
        "settings_title" to "设置",
        "settings_language" to "语言",
        "settings_privacy" to "隐私与数据说明",
        "settings_about" to "关于 Phone ID",
        "settings_sign_out" to "退出登录",
        "language_title" to "语言",
        "language_auto" to "自动（跟随系统）",
        "btn_back" to "返回"
    )

    /**
     * Japanese subset. Keys not listed here, such as the OTG utility and quick IMEI texts, are
     * shown from EN by t.
     */
    private val JA = mapOf(
        "app_tagline" to "USB OTG ハードウェア診断",
        "login_account" to "アカウント ID",
        "login_password" to "パスワード",
        "login_remember" to "アカウントを記憶",
        "login_sign_in" to "サインイン",
        "login_demo_btn" to "サンプルレポートを表示（デモモード）",
        "usb_connected" to "USB OTG 接続済み",
        "usb_waiting" to "USB デバイス未検出",
        "usb_badge_live" to "準備完了",
        "usb_badge_wait" to "待機中",
        "mode_full_title" to "完全診断",
        "mode_full_sub" to "部品シリアル、バッテリー実容量、起動検証とログ",
        "mode_quick_title" to "クイック検査",
        "mode_quick_sub" to "再起動なしで IMEI・シリアル・バッテリーを読み取り",
        "mode_demo_title" to "サンプルレポート（デモ）",
        "mode_demo_sub" to "ケーブル不要で診断レポートの全体を確認",
        "nav_home" to "ホーム",
        "nav_history" to "履歴",
        "nav_settings" to "設定",
        "result_title" to "診断レポート",
        "result_pass" to "正常",
        "result_warn" to "確認事項",
        "result_fail" to "ハードウェア警告",
        "result_next_device" to "別の端末を検査",
        "history_title" to "履歴",
        "history_search_hint" to "IMEI・シリアル・機種で検索…",
        "settings_title" to "設定",
        "settings_language" to "言語",
        "settings_privacy" to "プライバシーとデータ",
        "settings_about" to "Phone ID について",
        "settings_sign_out" to "サインアウト",
        "language_title" to "言語",
        "language_auto" to "自動（システム設定）",
        "btn_back" to "戻る"
    )

    /**
     * Korean subset. Like the other short tables, it defines no app_name, so that key always
     * resolves through EN, which gives the same "Phone ID" as VI.
     */
    private val KO = mapOf(
        "app_tagline" to "USB OTG 하드웨어 진단",
        "login_account" to "계정 ID",
        "login_password" to "비밀번호",
        "login_remember" to "계정 기억하기",
        "login_sign_in" to "로그인",
        "login_demo_btn" to "샘플 리포트 보기 (데모 모드)",
        "usb_connected" to "USB OTG 연결됨",
        "usb_waiting" to "연결된 USB 기기 없음",
        "usb_badge_live" to "준비됨",
        "usb_badge_wait" to "대기 중",
        "mode_full_title" to "전체 정밀 진단",
        "mode_full_sub" to "부품 시리얼, 실제 배터리 용량, 부팅 검증 및 로그",
        "mode_quick_title" to "빠른 검사",
        "mode_quick_sub" to "재부팅 없이 IMEI, 시리얼, 배터리 상태 즉시 확인",
        "mode_demo_title" to "샘플 리포트 (데모 모드)",
        "mode_demo_sub" to "케이블 연결 없이 전체 진단 리포트 미리보기",
        "nav_home" to "홈",
        "nav_history" to "기록",
        "nav_settings" to "설정",
        "result_title" to "진단 리포트",
        "result_pass" to "정상",
        "result_warn" to "확인 필요",
        "result_fail" to "하드웨어 경고",
        "result_next_device" to "다른 기기 검사",
        "history_title" to "기록",
        "history_search_hint" to "IMEI, 시리얼 또는 모델 검색…",
        "settings_title" to "설정",
        "settings_language" to "언어",
        "settings_privacy" to "개인정보 및 데이터",
        "settings_about" to "Phone ID 정보",
        "settings_sign_out" to "로그아웃",
        "language_title" to "언어",
        "language_auto" to "자동 (시스템 언어)",
        "btn_back" to "뒤로"
    )

    /**
     * Maps each language code to its table, and must stay the last property. Object properties
     * initialise in order, so declaring this above any table would capture that table as null and
     * make t throw. Its keys must match LANGUAGES, because resolveEffectiveCode only returns codes
     * from that list, AUTO aside, and t indexes this map directly.
     */
    private val TABLES: Map<String, Map<String, String>> = mapOf(
        "en" to EN, "vi" to VI, "es" to ES, "fr" to FR,
        "pt" to PT, "id" to ID,
        "fil" to FIL, "hi" to HI, "ur" to UR,
        "zh" to ZH, "ja" to JA, "ko" to KO
    )
}
