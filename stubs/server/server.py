#!/usr/bin/env python3
"""Stand-in for the app's own HTTP API server (the host ApiClient.kt reaches at API_BASE_URL).

Runs on this machine only, with the Python standard library, and keeps its data in one SQLite file.
It serves every path ApiClient calls: sign-in with tokens and brute-force locks, admin account,
quota, activity and security pages, result upload and history, my-phone checks with photos and
notes, and an online lock lookup answered from the results this server holds ("unknown" when it
has none). Start: python3 stubs/server/server.py --port 0 --db /tmp/x.db --admin admin:secret
It prints the port it listens on as its first line.
"""
import argparse, base64, binascii, hashlib, hmac, json, re, secrets, sqlite3, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

NICK_RE = re.compile(r"^[a-zA-Z0-9._-]{2,32}$")
MAX_FAILS = 5            # wrong passwords in a row before a nick is locked for a while
NICK_LOCK_SEC = 15 * 60
IP_BLOCK_LOCKOUTS = 3    # nick lockouts caused from one IP before the IP is blocked
TOKEN_TTL_SEC = 30 * 24 * 3600
LOCK_CACHE_SEC = 24 * 3600
MAX_PHOTOS, MAX_PHOTO_BYTES = 4, 368_640
META_KEYS = ("versionCode", "versionName", "downloadUrl", "notesVi", "notesEn")

SCHEMA = """
CREATE TABLE IF NOT EXISTS accounts(nick TEXT PRIMARY KEY COLLATE NOCASE, salt TEXT, pw TEXT, role TEXT,
  quota INTEGER, used INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, fails INTEGER DEFAULT 0,
  created_at TEXT, last_seen_at TEXT);
CREATE TABLE IF NOT EXISTS tokens(token TEXT PRIMARY KEY, nick TEXT COLLATE NOCASE, expires REAL);
CREATE TABLE IF NOT EXISTS nick_locks(nick TEXT PRIMARY KEY COLLATE NOCASE, until REAL, fail_count INTEGER);
CREATE TABLE IF NOT EXISTS ip_watch(ip TEXT PRIMARY KEY, lockouts INTEGER, last_at TEXT, blocked_at TEXT);
CREATE TABLE IF NOT EXISTS activity(id INTEGER PRIMARY KEY, at TEXT, nick TEXT, type TEXT, imei TEXT, serial TEXT,
  model TEXT, result_id TEXT, detail TEXT, app_version TEXT, ip TEXT, device_id TEXT);
CREATE TABLE IF NOT EXISTS ledger(id INTEGER PRIMARY KEY, at TEXT, nick TEXT, delta INTEGER, balance_after INTEGER,
  by_nick TEXT, reason TEXT, imei TEXT, note TEXT);
CREATE TABLE IF NOT EXISTS results(result_id TEXT PRIMARY KEY, nick TEXT COLLATE NOCASE, at TEXT, imei TEXT,
  imei2 TEXT, serial TEXT, model TEXT, mode TEXT, payload TEXT, manual TEXT, cosmetic TEXT, note TEXT DEFAULT '');
CREATE TABLE IF NOT EXISTS myphone(nick TEXT COLLATE NOCASE, record_id TEXT, result_id TEXT, imei TEXT, serial TEXT,
  model TEXT, saved_at TEXT, updated_at TEXT, grade TEXT, passed INTEGER, failed INTEGER, total INTEGER,
  manual TEXT, cosmetic TEXT, note TEXT, PRIMARY KEY(nick, record_id));
CREATE TABLE IF NOT EXISTS photos(nick TEXT COLLATE NOCASE, record_id TEXT, idx INTEGER, data BLOB);
CREATE TABLE IF NOT EXISTS lock_checks(imei TEXT PRIMARY KEY, at REAL, answer TEXT);
CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY, v TEXT);
"""


def iso(t=None):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() if t is None else t))


def hash_pw(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 60_000).hex()


class HttpError(Exception):
    def __init__(self, code, error, **extra):
        super().__init__(error)
        self.code, self.body = code, dict(ok=False, error=error, **extra)


class Store:
    def __init__(self, path):
        self.db = sqlite3.connect(path, check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.db.executescript(SCHEMA)
        self.lock = threading.Lock()

    def q(self, sql, *args):
        return self.db.execute(sql, args).fetchall()

    def one(self, sql, *args):
        rows = self.q(sql, *args)
        return rows[0] if rows else None

    def add_account(self, nick, password, role, quota):
        salt = secrets.token_hex(16)
        self.db.execute("INSERT INTO accounts(nick,salt,pw,role,quota,created_at) VALUES(?,?,?,?,?,?)",
                        (nick, salt, hash_pw(password, salt), role, quota, iso()))

    def log(self, nick, type_, ip="", **f):
        self.db.execute("INSERT INTO activity(at,nick,type,imei,serial,model,result_id,detail,app_version,ip,device_id)"
                        " VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                        (iso(), nick, type_, f.get("imei", ""), f.get("serial", ""), f.get("model", ""),
                         f.get("resultId", ""), f.get("detail", ""), f.get("appVersion", ""), ip, f.get("deviceId", "")))

    def ledger(self, nick, delta, after, by, reason, imei="", note=""):
        self.db.execute("INSERT INTO ledger(at,nick,delta,balance_after,by_nick,reason,imei,note) VALUES(?,?,?,?,?,?,?,?)",
                        (iso(), nick, delta, after, by, reason, imei, note))


def is_vi(lang):
    return (lang or "").lower().startswith("vi")


def sval(obj, key):
    v = obj.get(key) if isinstance(obj, dict) else None
    return "" if v is None else str(v).strip()


def evaluate(payload, vi):
    """Server-side reading of an uploaded check: rows (k, v, tone), a conclusion and a summary."""
    ts, ql, pin = (payload.get(k) if isinstance(payload.get(k), dict) else {} for k in ("thongSo", "quanLy", "pin"))
    rows = []
    model = sval(ts, "productType") or "iPhone"
    gb = ts.get("dungLuongGb") or 0
    rows.append(("Mẫu máy" if vi else "Device Model", f"{model} {gb} GB" if gb else model, "n"))
    for key, label in (("imei", "IMEI"), ("serial", "Serial")):
        if sval(ts, key):
            rows.append((label, sval(ts, key), "n"))
    lock = ts.get("khoaKichHoat", ql.get("khoaKichHoat"))
    if lock is True:
        rows.append(("iCloud", "Đang bật Find My (Khoá kích hoạt)" if vi else "Find My on (Activation Lock)", "w"))
    elif lock is False:
        rows.append(("iCloud", "Đã tắt" if vi else "Off", "g"))
    else:
        rows.append(("iCloud", "Chưa xác định" if vi else "Unknown", "n"))
    if ql.get("supervised") is True:
        org = sval(ql, "toChucGiamSat")
        rows.append(("MDM", ("Quản lý từ xa" if vi else "Remote management") + (f" ({org})" if org else ""), "w"))
    health = pin.get("healthPct")
    if health is None and pin.get("designCapacity") and pin.get("nominalCapacity"):
        health = round(pin["nominalCapacity"] * 100 / pin["designCapacity"])
    if isinstance(health, (int, float)) and health > 0:
        cyc = pin.get("cycleCount")
        text = f"{int(health)}%" + (f" · {cyc} {'lần sạc' if vi else 'cycles'}" if cyc is not None else "")
        rows.append(("Pin" if vi else "Battery", text, "g" if health >= 80 else "w"))
    parts = [p for p in (payload.get("authCp") or []) if isinstance(p, dict)]
    bad = [p for p in parts if p.get("qua") is False or p.get("tinCay") is False]
    if parts:
        rows.append(("Linh kiện" if vi else "Components",
                     (f"Không khớp ({len(bad)} linh kiện)" if vi else f"Mismatch ({len(bad)} parts)") if bad
                     else (f"Khớp ({len(parts)}/{len(parts)})" if vi else f"Matched ({len(parts)}/{len(parts)})"),
                     "e" if bad else "g"))
    panics, resets = int(payload.get("panicCount") or 0), int(payload.get("resetCount") or 0)
    if panics > 0:
        rows.append(("Lỗi hệ thống" if vi else "System errors",
                     f"Có {panics} bản ghi sập nguồn" if vi else f"{panics} crash records", "e"))
    else:
        rows.append(("Lỗi hệ thống" if vi else "System errors", f"{'Khởi động lại' if vi else 'Restarts'}: {resets}",
                     "w" if resets >= 3 else "g"))
    tones = {t for _, _, t in rows}
    if "e" in tones:
        conclusion = "Không đạt" if vi else "Failed verification"
    elif "w" in tones:
        conclusion = "Cần lưu ý" if vi else "Review needed"
    else:
        conclusion = "Đạt" if vi else "Passed"
    summary = "; ".join(f"{k}: {v}" for k, v, t in rows if t in ("e", "w"))
    return [dict(k=k, v=v, tone=t) for k, v, t in rows], conclusion, summary


def loads(text, default):
    try:
        return json.loads(text) if text else default
    except ValueError:
        return default


def result_item(r, vi):
    payload = loads(r["payload"], {})
    rows, conclusion, summary = evaluate(payload, vi)
    item = dict(resultId=r["result_id"], at=r["at"], nick=r["nick"], model=r["model"], imei=r["imei"],
                serial=r["serial"], mode=r["mode"], conclusion=conclusion, summary=summary, rows=rows,
                internalNote=r["note"] or "", reportUrl=f"/r/{r['result_id']}")
    for key, col in (("manualChecks", "manual"), ("cosmeticInput", "cosmetic")):
        if r[col]:
            item[key] = loads(r[col], {})
    for key in ("forensicReport", "bootReport"):
        if isinstance(payload.get(key), dict):
            item[key] = payload[key]
    return item


class Api:
    def __init__(self, store):
        self.s = store

    # ---- auth -------------------------------------------------------------------------------
    def user(self, req):
        auth = req.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        row = self.s.one("SELECT a.* FROM tokens t JOIN accounts a ON a.nick=t.nick WHERE t.token=? AND t.expires>?",
                         token, time.time()) if token else None
        if row is None:
            raise HttpError(401, "unauthorized")
        if row["locked"]:
            raise HttpError(423, "account_locked")
        self.s.db.execute("UPDATE accounts SET last_seen_at=? WHERE nick=?", (iso(), row["nick"]))
        return row

    def admin(self, req):
        u = self.user(req)
        if u["role"] != "admin":
            raise HttpError(403, "forbidden")
        return u

    def login(self, req, body):
        nick, password, ip = str(body.get("nick", "")).strip(), str(body.get("password", "")), req.client_address[0]
        s = self.s
        if s.one("SELECT 1 FROM ip_watch WHERE ip=? AND blocked_at IS NOT NULL", ip):
            raise HttpError(403, "ip_blocked")
        lk = s.one("SELECT until FROM nick_locks WHERE nick=? AND until>?", nick, time.time())
        if lk:
            raise HttpError(429, "nick_locked", retryAfterSec=int(lk["until"] - time.time()) + 1)
        acc = s.one("SELECT * FROM accounts WHERE nick=?", nick)
        if acc is None or not hmac.compare_digest(acc["pw"], hash_pw(password, acc["salt"])):
            return self.login_failed(acc, nick, ip, body)
        if acc["locked"]:
            raise HttpError(423, "account_locked")
        token = secrets.token_urlsafe(32)
        s.db.execute("INSERT INTO tokens VALUES(?,?,?)", (token, acc["nick"], time.time() + TOKEN_TTL_SEC))
        s.db.execute("UPDATE accounts SET fails=0, last_seen_at=? WHERE nick=?", (iso(), acc["nick"]))
        s.log(acc["nick"], "login", ip, deviceId=str(body.get("deviceId", "")), appVersion=str(body.get("appVersion", "")))
        return dict(ok=True, token=token, nick=acc["nick"], role=acc["role"], quota=acc["quota"],
                    unlimited=acc["role"] == "admin")

    def login_failed(self, acc, nick, ip, body):
        s = self.s
        fails = 1
        if acc is not None:
            s.db.execute("UPDATE accounts SET fails=fails+1 WHERE nick=?", (nick,))
            fails = s.one("SELECT fails FROM accounts WHERE nick=?", nick)["fails"]
        s.log(nick, "login_fail", ip, deviceId=body.get("deviceId", ""), appVersion=body.get("appVersion", ""))
        if acc is None or fails < MAX_FAILS:
            raise HttpError(401, "invalid_credentials")
        s.db.execute("UPDATE accounts SET fails=0 WHERE nick=?", (nick,))
        s.db.execute("INSERT OR REPLACE INTO nick_locks VALUES(?,?,?)", (acc["nick"], time.time() + NICK_LOCK_SEC, fails))
        s.log(acc["nick"], "login_lockout", ip)
        s.db.execute("INSERT INTO ip_watch(ip,lockouts,last_at) VALUES(?,1,?) ON CONFLICT(ip) DO UPDATE"
                     " SET lockouts=lockouts+1, last_at=excluded.last_at", (ip, iso()))
        if s.one("SELECT lockouts FROM ip_watch WHERE ip=?", ip)["lockouts"] >= IP_BLOCK_LOCKOUTS:
            s.db.execute("UPDATE ip_watch SET blocked_at=? WHERE ip=?", (iso(), ip))
            s.log(acc["nick"], "ip_blocked", ip)
        raise HttpError(429, "nick_locked", retryAfterSec=NICK_LOCK_SEC)

    def me(self, req, body):
        u = self.user(req)
        return dict(ok=True, nick=u["nick"], role=u["role"], quota=u["quota"], usedQuota=u["used"],
                    unlimited=u["role"] == "admin")

    def logout(self, req, body):
        u = self.user(req)
        self.s.db.execute("DELETE FROM tokens WHERE token=?", (req.headers["Authorization"][7:].strip(),))
        self.s.log(u["nick"], "logout", req.client_address[0])
        return dict(ok=True)

    # ---- admin: accounts ---------------------------------------------------------------------
    def account_json(self, a):
        lk = self.s.one("SELECT until FROM nick_locks WHERE nick=? AND until>?", a["nick"], time.time())
        checks = self.s.one("SELECT COUNT(*) n FROM results WHERE nick=?", a["nick"])["n"]
        return dict(nick=a["nick"], role=a["role"], quota=a["quota"], usedQuota=a["used"], locked=bool(a["locked"]),
                    tempLockedUntil=iso(lk["until"]) if lk else "", createdAt=a["created_at"],
                    lastSeenAt=a["last_seen_at"] or "", checks=checks)

    def accounts(self, req, body):
        self.admin(req)
        return dict(ok=True, accounts=[self.account_json(a) for a in self.s.q("SELECT * FROM accounts ORDER BY nick")])

    def create_account(self, req, body):
        me = self.admin(req)
        nick, password, role, quota = (str(body.get("nick", "")).strip(), str(body.get("password", "")),
                                       body.get("role"), body.get("quota", 0))
        if not NICK_RE.match(nick):
            raise HttpError(400, "invalid_nick")
        if len(password) < 6:
            raise HttpError(400, "invalid_password")
        if role not in ("tester", "admin"):
            raise HttpError(400, "invalid_role")
        if not isinstance(quota, int) or isinstance(quota, bool) or quota < 0:
            raise HttpError(400, "invalid_quota")
        if self.s.one("SELECT 1 FROM accounts WHERE nick=?", nick):
            raise HttpError(409, "nick_exists")
        self.s.add_account(nick, password, role, quota)
        if quota > 0:
            self.s.ledger(nick, quota, quota, me["nick"], "grant")
        return dict(ok=True, account=self.account_json(self.s.one("SELECT * FROM accounts WHERE nick=?", nick)))

    def target(self, nick):
        acc = self.s.one("SELECT * FROM accounts WHERE nick=?", nick)
        if acc is None:
            raise HttpError(404, "not_found")
        return acc

    def set_locked(self, req, nick, locked):
        self.admin(req)
        acc = self.target(nick)
        self.s.db.execute("UPDATE accounts SET locked=? WHERE nick=?", (1 if locked else 0, acc["nick"]))
        return dict(ok=True, nick=acc["nick"], locked=locked)

    def set_password(self, req, nick, body):
        self.admin(req)
        acc, password = self.target(nick), str(body.get("password", ""))
        if len(password) < 6:
            raise HttpError(400, "invalid_password")
        salt = secrets.token_hex(16)
        self.s.db.execute("UPDATE accounts SET salt=?, pw=?, fails=0 WHERE nick=?", (salt, hash_pw(password, salt), acc["nick"]))
        self.s.db.execute("DELETE FROM tokens WHERE nick=?", (acc["nick"],))
        return dict(ok=True, nick=acc["nick"])

    def adjust_quota(self, req, nick, body):
        me = self.admin(req)
        acc, mode, amount = self.target(nick), body.get("mode"), body.get("amount")
        if not isinstance(amount, int) or isinstance(amount, bool) or amount < (1 if mode == "add" else 0):
            raise HttpError(400, "invalid_amount")
        after = acc["quota"] + amount if mode == "add" else amount
        self.s.db.execute("UPDATE accounts SET quota=? WHERE nick=?", (after, acc["nick"]))
        reason = "grant" if mode == "add" else "set"
        self.s.ledger(acc["nick"], after - acc["quota"], after, me["nick"], reason, note=str(body.get("note", "")))
        self.s.log(acc["nick"], "quota_" + reason, req.client_address[0], detail=str(after))
        return dict(ok=True, nick=acc["nick"], quota=after)

    # ---- admin: logs and security ------------------------------------------------------------
    @staticmethod
    def limit(qs):
        try:
            return max(1, min(500, int(qs.get("limit", ["50"])[0])))
        except ValueError:
            return 50

    def activity_rows(self, nick, limit):
        rows = self.s.q("SELECT * FROM activity WHERE (?='' OR nick=? COLLATE NOCASE) ORDER BY id DESC LIMIT ?",
                        nick, nick, limit)
        return [dict(at=r["at"], nick=r["nick"], type=r["type"], imei=r["imei"], serial=r["serial"], model=r["model"],
                     resultId=r["result_id"], detail=r["detail"], appVersion=r["app_version"], ip=r["ip"]) for r in rows]

    def ledger_rows(self, nick, limit):
        rows = self.s.q("SELECT * FROM ledger WHERE (?='' OR nick=? COLLATE NOCASE) ORDER BY id DESC LIMIT ?",
                        nick, nick, limit)
        return [dict(at=r["at"], nick=r["nick"], delta=r["delta"], balanceAfter=r["balance_after"], by=r["by_nick"],
                     reason=r["reason"], imei=r["imei"], note=r["note"]) for r in rows]

    def admin_activity(self, req, qs):
        self.admin(req)
        return dict(ok=True, items=self.activity_rows(qs.get("nick", [""])[0], self.limit(qs)))

    def admin_ledger(self, req, qs):
        self.admin(req)
        return dict(ok=True, items=self.ledger_rows(qs.get("nick", [""])[0], self.limit(qs)))

    def security(self, req, body):
        self.admin(req)
        now = time.time()
        locked = [dict(nick=r["nick"], until=iso(r["until"]), failCount=r["fail_count"], retryAfterSec=int(r["until"] - now) + 1)
                  for r in self.s.q("SELECT * FROM nick_locks WHERE until>? ORDER BY until", now)]
        blocked = [dict(ip=r["ip"], at=r["blocked_at"], lockouts=r["lockouts"])
                   for r in self.s.q("SELECT * FROM ip_watch WHERE blocked_at IS NOT NULL ORDER BY blocked_at DESC")]
        watch = [dict(ip=r["ip"], lockouts=r["lockouts"], lastAt=r["last_at"])
                 for r in self.s.q("SELECT * FROM ip_watch WHERE blocked_at IS NULL ORDER BY last_at DESC")]
        return dict(ok=True, lockedNicks=locked, blockedIps=blocked, watchIps=watch)

    def unlock_nick(self, req, body):
        me, nick = self.admin(req), str(body.get("nick", "")).strip()
        if self.s.db.execute("DELETE FROM nick_locks WHERE nick=?", (nick,)).rowcount == 0:
            raise HttpError(404, "not_found")
        self.s.db.execute("UPDATE accounts SET fails=0 WHERE nick=?", (nick,))
        self.s.log(nick, "nick_unlocked", req.client_address[0], detail=me["nick"])
        return dict(ok=True, nick=nick)

    def unblock_ip(self, req, body):
        me, ip = self.admin(req), str(body.get("ip", "")).strip()
        if self.s.db.execute("DELETE FROM ip_watch WHERE ip=?", (ip,)).rowcount == 0:
            raise HttpError(404, "not_found")
        self.s.log(me["nick"], "ip_unblocked", req.client_address[0], detail=ip)
        return dict(ok=True, ip=ip)

    def admin_result(self, req, rid, lang):
        self.admin(req)
        r = self.s.one("SELECT * FROM results WHERE result_id=?", rid)
        if r is None:
            raise HttpError(404, "not_found")
        return dict(ok=True, **result_item(r, is_vi(lang)))

    # ---- results -----------------------------------------------------------------------------
    def owned_result(self, u, rid):
        r = self.s.one("SELECT * FROM results WHERE result_id=?", rid)
        if r is None or (r["nick"].lower() != u["nick"].lower() and u["role"] != "admin"):
            raise HttpError(404, "not_found")
        return r

    def cable_log(self, req, body, lang):
        u, rid = self.user(req), str(body.get("resultId", "")).strip()
        if not rid:
            raise HttpError(400, "invalid_result")
        exists = self.s.one("SELECT nick FROM results WHERE result_id=?", rid)
        manual = json.dumps(body["manualChecks"]) if isinstance(body.get("manualChecks"), dict) else None
        cosmetic = json.dumps(body["cosmeticInput"]) if isinstance(body.get("cosmeticInput"), dict) else None
        if exists and not isinstance(body.get("thongSo"), dict):
            self.owned_result(u, rid)
            self.s.db.execute("UPDATE results SET manual=COALESCE(?,manual), cosmetic=COALESCE(?,cosmetic) WHERE result_id=?",
                              (manual, cosmetic, rid))
        else:
            if exists and exists["nick"].lower() != u["nick"].lower():
                raise HttpError(409, "result_exists")
            ts = body.get("thongSo") if isinstance(body.get("thongSo"), dict) else {}
            payload = {k: v for k, v in body.items() if k not in ("manualChecks", "cosmeticInput", "lang")}
            self.s.db.execute("INSERT OR REPLACE INTO results(result_id,nick,at,imei,imei2,serial,model,mode,payload,manual,cosmetic,note)"
                              " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                              (rid, u["nick"], iso(), sval(ts, "imei") or sval(body, "imei"), sval(ts, "imei2"),
                               sval(ts, "serial") or sval(body, "serial"), sval(ts, "productType"),
                               sval(body, "mode"), json.dumps(payload), manual, cosmetic, sval(body, "internalNote")))
        return dict(ok=True, **result_item(self.s.one("SELECT * FROM results WHERE result_id=?", rid), is_vi(lang)))

    def history(self, req, lang):
        u = self.user(req)
        rows = self.s.q("SELECT * FROM results WHERE nick=? ORDER BY at DESC, rowid DESC LIMIT 200", u["nick"])
        return dict(ok=True, items=[result_item(r, is_vi(lang)) for r in rows])

    def save_note(self, req, body):
        u, rid = self.user(req), str(body.get("resultId", "")).strip()
        self.owned_result(u, rid)
        note = str(body.get("internalNote", ""))
        self.s.db.execute("UPDATE results SET note=? WHERE result_id=?", (note, rid))
        return dict(ok=True, resultId=rid, internalNote=note)

    def save_myphone(self, req, body):
        u, rid = self.user(req), str(body.get("recordId", "")).strip()
        if not rid:
            raise HttpError(400, "invalid_record")
        photos = []
        for b64 in (body.get("photosBase64") or [])[:MAX_PHOTOS]:
            try:
                data = base64.b64decode(str(b64), validate=True)
            except (binascii.Error, ValueError):
                raise HttpError(400, "invalid_photo")
            if not 32 <= len(data) <= MAX_PHOTO_BYTES:
                raise HttpError(400, "invalid_photo")
            photos.append(data)
        num = lambda k: int(body.get(k) or 0)
        self.s.db.execute("INSERT OR REPLACE INTO myphone VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                          (u["nick"], rid, sval(body, "resultId"), sval(body, "imei"), sval(body, "serial"),
                           sval(body, "modelDisplay"), sval(body, "savedAt"), iso(), sval(body, "cosmeticGrade"),
                           num("passedCount"), num("failedCount"), num("totalChecked"),
                           json.dumps(body.get("manualChecks") or {}), json.dumps(body.get("cosmeticInput") or {}),
                           sval(body, "internalNote")))
        if photos:
            self.s.db.execute("DELETE FROM photos WHERE nick=? AND record_id=?", (u["nick"], rid))
            self.s.db.executemany("INSERT INTO photos VALUES(?,?,?,?)", [(u["nick"], rid, i, d) for i, d in enumerate(photos)])
        return dict(ok=True, recordId=rid, photoCount=len(photos))

    def myphone_items(self, nick, where="", *args):
        out = []
        for r in self.s.q("SELECT * FROM myphone WHERE nick=? " + where + " ORDER BY updated_at DESC", nick, *args):
            n = self.s.one("SELECT COUNT(*) n FROM photos WHERE nick=? AND record_id=?", nick, r["record_id"])["n"]
            out.append(dict(recordId=r["record_id"], resultId=r["result_id"], imei=r["imei"], serial=r["serial"],
                            modelDisplay=r["model"], savedAt=r["saved_at"], updatedAt=r["updated_at"],
                            cosmeticGrade=r["grade"], passedCount=r["passed"], failedCount=r["failed"],
                            totalChecked=r["total"], manualChecks=loads(r["manual"], {}),
                            cosmeticInput=loads(r["cosmetic"], {}), internalNote=r["note"],
                            photoPaths=[f"/api/myphone-checks/{r['record_id']}/photos/{i}" for i in range(n)]))
        return out

    def photo(self, req, rid, idx):
        u = self.user(req)
        r = self.s.one("SELECT data FROM photos WHERE nick=? AND record_id=? AND idx=?", u["nick"], rid, idx)
        if r is None:
            raise HttpError(404, "not_found")
        return bytes(r["data"])

    def tong_hop(self, req, ident, lang):
        u, ident = self.user(req), ident.strip()
        if not ident:
            raise HttpError(400, "invalid_imei")
        rows = self.s.q("SELECT * FROM results WHERE (imei=? OR imei2=? OR serial=? COLLATE NOCASE) AND (nick=? OR ?='admin')"
                        " ORDER BY at DESC", ident, ident, ident, u["nick"], u["role"])
        items = [result_item(r, is_vi(lang)) for r in rows]
        phones = self.myphone_items(u["nick"], "AND (imei=? OR serial=? COLLATE NOCASE)", ident, ident)
        return dict(ok=True, imei=ident, checks=len(items), firstAt=items[-1]["at"] if items else "",
                    lastAt=items[0]["at"] if items else "", latest=items[0] if items else None, items=items,
                    myPhoneChecks=phones)

    def me_summary(self, req):
        u = self.user(req)
        n = u["nick"]
        recent = [dict(resultId=i["resultId"], at=i["at"], model=i["model"], imei=i["imei"], conclusion=i["conclusion"])
                  for i in (result_item(r, False) for r in self.s.q("SELECT * FROM results WHERE nick=? ORDER BY at DESC LIMIT 10", n))]
        granted = self.s.one("SELECT COALESCE(SUM(delta),0) g FROM ledger WHERE nick=? AND delta>0", n)["g"]
        return dict(ok=True, nick=n, role=u["role"], quota=u["quota"], unlimited=u["role"] == "admin", granted=granted,
                    used=u["used"], checks=self.s.one("SELECT COUNT(*) n FROM results WHERE nick=?", n)["n"],
                    createdAt=u["created_at"], lastSeenAt=u["last_seen_at"] or "", recentChecks=recent,
                    recentActivity=self.activity_rows(n, 20), recentLedger=self.ledger_rows(n, 20))

    def activity(self, req, body):
        u = self.user(req)
        if not str(body.get("type", "")).strip():
            raise HttpError(400, "invalid_type")
        fields = {k: str(body.get(k, ""))[:500] for k in ("imei", "serial", "model", "resultId", "detail", "appVersion", "deviceId")}
        self.s.log(u["nick"], str(body["type"]).strip(), req.client_address[0], **fields)
        return dict(ok=True)

    # ---- online lock lookup ------------------------------------------------------------------
    def check_lock(self, req, body, lang):
        u, ident, vi = self.user(req), str(body.get("imei", "")).strip(), is_vi(lang)
        if not ident:
            raise HttpError(400, "invalid_imei")
        unlimited = u["role"] == "admin"
        cached = self.s.one("SELECT answer FROM lock_checks WHERE imei=? AND at>?", ident, time.time() - LOCK_CACHE_SEC)
        if cached and not body.get("forceRecheck"):
            return dict(loads(cached["answer"], {}), ok=True, cached=True, remainingQuota=None if unlimited else u["quota"])
        if not unlimited and u["quota"] <= 0:
            raise HttpError(402, "quota_exhausted", messageVi="Hết lượt tra Online", messageEn="Out of online check credits",
                            message="Hết lượt tra Online" if vi else "Out of online check credits")
        r = self.s.one("SELECT * FROM results WHERE imei=? OR imei2=? OR serial=? COLLATE NOCASE ORDER BY at DESC", ident, ident, ident)
        payload = loads(r["payload"], {}) if r else {}
        ts, ql = payload.get("thongSo") or {}, payload.get("quanLy") or {}
        lock, sup = ts.get("khoaKichHoat", ql.get("khoaKichHoat")), ql.get("supervised")
        onoff = lambda v: "ON" if v is True else "OFF" if v is False else "unknown"
        answer = dict(imei=sval(ts, "imei") or ident, serial=sval(ts, "serial"), model=sval(ts, "productType"),
                      icloud=onoff(lock), mdm=onoff(sup), blacklist="unknown", simLock="unknown")
        answer["rows"] = [dict(k=k, v=answer[key]) for k, key in (("Model", "model"), ("iCloud", "icloud"), ("MDM", "mdm"),
                          ("Blacklist", "blacklist"), ("SIM Lock", "simLock")) if answer[key]]
        self.s.db.execute("INSERT OR REPLACE INTO lock_checks VALUES(?,?,?)", (ident, time.time(), json.dumps(answer)))
        left = None
        if not unlimited:
            left = u["quota"] - 1
            self.s.db.execute("UPDATE accounts SET quota=?, used=used+1 WHERE nick=?", (left, u["nick"]))
            self.s.ledger(u["nick"], -1, left, u["nick"], "check-lock", imei=ident, note=str(body.get("pkgId", "")))
        return dict(answer, ok=True, cached=False, remainingQuota=left)

    def app_version(self):
        meta = {r["k"]: r["v"] for r in self.s.q("SELECT k, v FROM meta")}
        return dict(ok=True, versionCode=int(meta.get("versionCode", "0")), versionName=meta.get("versionName", ""),
                    downloadUrl=meta.get("downloadUrl", ""), notesVi=meta.get("notesVi", ""), notesEn=meta.get("notesEn", ""))

    # ---- routing -----------------------------------------------------------------------------
    def route(self, req, method, path, qs, body):
        lang = body.get("lang") or qs.get("lang", [""])[0] or req.headers.get("Accept-Language", "")
        parts = [unquote(p) for p in path.strip("/").split("/")]
        simple = {
            ("POST", "/api/auth/login"): self.login, ("GET", "/api/auth/me"): self.me,
            ("POST", "/api/auth/logout"): self.logout, ("GET", "/api/admin/accounts"): self.accounts,
            ("POST", "/api/admin/accounts"): self.create_account, ("GET", "/api/admin/security"): self.security,
            ("POST", "/api/admin/security/unlock-nick"): self.unlock_nick,
            ("POST", "/api/admin/security/unblock-ip"): self.unblock_ip,
            ("POST", "/api/cable-history/note"): self.save_note, ("POST", "/api/myphone-checks"): self.save_myphone,
            ("POST", "/api/activity"): self.activity,
        }
        if (method, path) in simple:
            return simple[(method, path)](req, body)
        if method == "GET" and path == "/api/admin/activity":
            return self.admin_activity(req, qs)
        if method == "GET" and path == "/api/admin/quota-ledger":
            return self.admin_ledger(req, qs)
        if method == "POST" and path == "/api/cable-log":
            return self.cable_log(req, body, lang)
        if method == "GET" and path == "/api/cable-history":
            return self.history(req, lang)
        if method == "GET" and path == "/api/myphone-checks":
            return dict(ok=True, items=self.myphone_items(self.user(req)["nick"]))
        if method == "GET" and path == "/api/tong-hop":
            return self.tong_hop(req, qs.get("imei", [""])[0], lang)
        if method == "GET" and path == "/api/me/summary":
            return self.me_summary(req)
        if method == "POST" and path == "/api/check-lock":
            return self.check_lock(req, body, lang)
        if method == "GET" and path == "/api/app-version":
            return self.app_version()
        if method == "GET" and len(parts) == 4 and parts[:3] == ["api", "admin", "result"]:
            return self.admin_result(req, parts[3], lang)
        if method == "POST" and len(parts) == 5 and parts[:3] == ["api", "admin", "accounts"]:
            action = parts[4]
            if action in ("lock", "unlock"):
                return self.set_locked(req, parts[3], action == "lock")
            if action == "password":
                return self.set_password(req, parts[3], body)
            if action == "quota":
                return self.adjust_quota(req, parts[3], body)
        if method == "GET" and len(parts) == 5 and parts[:2] == ["api", "myphone-checks"] and parts[3] == "photos" \
                and parts[4].isdigit():
            return self.photo(req, parts[2], int(parts[4]))
        raise HttpError(404, "not_found")


def make_handler(api):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def handle_any(self, method):
            split = urlsplit(self.path)
            body = {}
            if method == "POST":
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                body = loads(raw.decode("utf-8", "replace"), None)
            with api.s.lock:
                try:
                    if not isinstance(body, dict):
                        raise HttpError(400, "invalid_json")
                    code, out = 200, api.route(self, method, split.path, parse_qs(split.query), body)
                    api.s.db.commit()
                except HttpError as e:
                    api.s.db.commit()  # failed sign-ins and lockouts are kept
                    code, out = e.code, e.body
                except Exception as e:  # a fault in this server: undo the request's writes
                    api.s.db.rollback()
                    sys.stderr.write("error: %r\n" % e)
                    code, out = 500, dict(ok=False, error="server_error")
            if isinstance(out, bytes):
                data, ctype = out, "image/jpeg"
            else:
                data, ctype = json.dumps(out, ensure_ascii=False).encode(), "application/json; charset=utf-8"
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.handle_any("GET")

        def do_POST(self):
            self.handle_any("POST")

        def log_message(self, fmt, *args):
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--db", required=True, help="SQLite file, created when missing")
    ap.add_argument("--admin", help="NICK:PASSWORD of an admin account to create if that nick does not exist")
    ap.add_argument("--meta", action="append", default=[], metavar="KEY=VALUE",
                    help="publish the latest app version, KEY one of " + ", ".join(META_KEYS) + "; repeatable")
    args = ap.parse_args()
    store = Store(args.db)
    for kv in args.meta:
        key, sep, value = kv.partition("=")
        if not sep or key not in META_KEYS or (key == "versionCode" and not value.isdigit()):
            ap.error("--meta needs KEY=VALUE with KEY one of " + ", ".join(META_KEYS) + " and a numeric versionCode")
        store.db.execute("INSERT OR REPLACE INTO meta(k, v) VALUES(?, ?)", (key, value))
    store.db.commit()
    if args.admin:
        nick, _, password = args.admin.partition(":")
        if not NICK_RE.match(nick) or len(password) < 6:
            ap.error("--admin needs NICK:PASSWORD with a 2-32 character nick and a password of 6 or more characters")
        if not store.one("SELECT 1 FROM accounts WHERE nick=?", nick):
            store.add_account(nick, password, "admin", 0)
            store.db.commit()
    server = ThreadingHTTPServer((args.host, args.port), make_handler(Api(store)))
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
