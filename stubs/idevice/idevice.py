#!/usr/bin/python3
"""Stand-in for the iPhone and the libimobiledevice-style tools that the app ships as
libbin_<tool>.so (usbmuxd, idevice_id, idevicepair, ideviceinfo, idevicediagnostics,
idevicecrashreport, idevicesyslog). There is no phone here: each libbin_*.so is a link to this
file, which answers as that tool would, from one device description (JSON): $LORRORIO_DEVICE, else
device.json beside the invoked link, else healthy.json here. Changing state (pair record, reboot,
power off) is kept in <description>.state.json. See README.md.
"""
import json, os, plistlib, signal, socket, sys, time

HERE = os.path.dirname(os.path.realpath(__file__))
TOOL = os.path.basename(sys.argv[0])[len("libbin_"):-len(".so")] if sys.argv[0].endswith(".so") else sys.argv[1]
ARGS = sys.argv[1:] if sys.argv[0].endswith(".so") else sys.argv[2:]


BESIDE = os.path.join(os.path.dirname(sys.argv[0]), "device.json")
DEVICE = os.environ.get("LORRORIO_DEVICE") or (BESIDE if os.path.exists(BESIDE) else os.path.join(HERE, "healthy.json"))
DEV = json.load(open(DEVICE))
UDID = DEV["udid"]
STATE_FILE = DEVICE[:-len(".json")] + ".state.json"
PARENT = os.getppid()
SOCKET = os.environ.get("USBMUXD_SOCKET_ADDRESS", os.path.join(os.environ.get("TMPDIR", "/tmp"), "usbmuxd"))


def state():
    try:
        return json.load(open(STATE_FILE))
    except (OSError, ValueError):
        return {}


def save_state(s):
    with open(STATE_FILE, "w") as f:
        json.dump(s, f)


def out(text):
    sys.stdout.write(text if text.endswith("\n") else text + "\n")


def plist(obj):
    sys.stdout.write(plistlib.dumps(obj, fmt=plistlib.FMT_XML).decode())


def reachable():
    """The phone is listed while usbmuxd runs, it is powered and not in the middle of a reboot."""
    s = state()
    return os.path.exists(SOCKET) and not s.get("off") and time.time() >= s.get("bootUntil", 0)


def paired():
    return DEV.get("trusted", True) and state().get("paired", False)


def lockdown_error():
    if not reachable():
        out("ERROR: No device found!")
        sys.exit(1)
    if not paired():
        out("ERROR: Could not connect to lockdownd: Pairing dialog response pending (-19)")
        sys.exit(1)


def usbmuxd():
    def stop(*_):
        try:
            os.remove(SOCKET)
        except OSError:
            pass
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    os.makedirs(os.path.dirname(SOCKET), exist_ok=True)
    try:
        srv = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        srv.bind(SOCKET)
        srv.listen(4)
    except OSError:  # path too long for a unix socket: a plain file marks it
        open(SOCKET, "w").close()
    out("usbmuxd: listening on %s, usb fd %s" % (SOCKET, os.environ.get("USB_FD", "?")))
    sys.stdout.flush()
    mine = os.stat(SOCKET).st_ino
    while os.getppid() == PARENT:  # ends with the app, or when another daemon took the socket
        time.sleep(0.5)
        try:
            if os.stat(SOCKET).st_ino != mine:
                sys.exit(0)
        except OSError:
            sys.exit(0)


def idevice_id():
    if not os.path.exists(SOCKET):
        out("ERROR: Unable to retrieve device list!")
        sys.exit(1)
    if reachable():
        out(UDID)


def idevicepair():
    cmd = ARGS[0] if ARGS else ""
    if not reachable():
        out("ERROR: No device found.")
        sys.exit(1)
    if not DEV.get("trusted", True):
        out("ERROR: Please accept the trust dialog on the screen of device %s, then attempt to pair again." % UDID)
        sys.exit(1)
    if cmd == "pair":
        s = state()
        s["paired"] = True
        save_state(s)
        out("SUCCESS: Paired with device %s" % UDID)
    elif cmd == "validate":
        if paired():
            out("SUCCESS: Validated pairing with device %s" % UDID)
        else:
            out("ERROR: Device %s is not paired with this host" % UDID)
            sys.exit(1)
    else:
        out("ERROR: Unknown command %s" % cmd)
        sys.exit(1)


def ideviceinfo():
    lockdown_error()
    domain = ARGS[ARGS.index("-q") + 1] if "-q" in ARGS else ""
    values = DEV.get("info", {}).get(domain)
    if values is None:
        out("ERROR: Could not get domain %s" % domain)
        sys.exit(1)
    if "-x" in ARGS:
        plist(values)
    else:
        for k, v in values.items():
            out("%s: %s" % (k, v))


def idevicediagnostics():
    lockdown_error()
    cmd = ARGS[0] if ARGS else ""
    if cmd == "ioregentry":
        entry = DEV.get("ioreg", {}).get(ARGS[1] if len(ARGS) > 1 else "")
        if entry is None:
            out("ERROR: Unable to retrieve IORegistry from device.")
            sys.exit(1)
        plist({"IORegistry": entry})
    elif cmd == "diagnostics":
        kind = ARGS[1] if len(ARGS) > 1 else "All"
        battery = DEV.get("ioreg", {}).get("AppleSmartBattery")
        if battery is None:
            out("ERROR: Unable to retrieve diagnostics")
            sys.exit(1)
        plist({"GasGauge": battery} if kind in ("GasGauge", "All") else {})
    elif cmd in ("restart", "shutdown"):
        s = state()
        if cmd == "restart":
            s["bootUntil"] = time.time() + DEV.get("bootSeconds", 30)
            out("Restarting device.")
        else:
            s["off"] = True
            out("Shutting down device.")
        save_state(s)
    else:
        out("ERROR: Unknown command %s" % cmd)
        sys.exit(1)


def idevicecrashreport():
    lockdown_error()
    target = ARGS[-1]
    os.makedirs(target, exist_ok=True)
    for name, text in DEV.get("crashReports", {}).items():
        path = os.path.join(target, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write(text)
        out("%s: %s" % ("Copy" if "-k" in ARGS else "Move", name))
    out("Done.")


def idevicesyslog():
    lockdown_error()
    for line in DEV.get("syslog", []):
        out(line)
    sys.stdout.flush()
    end = time.time() + 120  # a real syslog never ends; the app stops it
    while time.time() < end and os.getppid() == PARENT:
        time.sleep(0.5)


{"usbmuxd": usbmuxd, "idevice_id": idevice_id, "idevicepair": idevicepair, "ideviceinfo": ideviceinfo,
 "idevicediagnostics": idevicediagnostics, "idevicecrashreport": idevicecrashreport,
 "idevicesyslog": idevicesyslog}[TOOL]()
