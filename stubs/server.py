# Stand-in servers for DrariTra's remote hosts, for tests and local runs (not the real services):
# the marketplace API (snapmarket.example/profiles/api/app/...), app.example/api/app/register,
# the voice relay WebSocket (voice-relay.example/ws/call), DNS-over-HTTPS (dns.example/dns-query)
# and the SSO page (shop.example/auth/app-mpb-sso). One HTTPS process, stdlib only, state in memory.
import base64, hashlib, hmac, html, json, os, re, select, socket, ssl, struct, sys, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.environ.get("STUBS_DIR", os.path.join(HERE, "..", "target", "stubs"))
BASE = "https://snapmarket.example"
API = "/profiles/api/app/"
SSO_SECRET = b"YOUR_SSO_SECRET"
RING_TIMEOUT = 120
L = threading.RLock()

def load(name, key):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)[key]

PHOTOGRAPHERS = load("photographers.json", "photographers")
EVENTS = load("camera_events.json", "events")
# The address this stand-in listens on (argument 1, default 127.0.0.1); a zone entry "self" means it.
ADDR = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.1"
ZONE = {}
for ln in open(os.path.join(HERE, "zone.txt")):
    p = ln.split("#")[0].split()
    if len(p) == 2:
        ZONE.setdefault(p[0].lower().rstrip("."), []).append(ADDR if p[1] == "self" else p[1])

users, by_email, presence, names = {}, {}, {}, {}
sales = {}            # owner email -> {"quotations": [...], "agreements": [...]}
convs, msgs = {}, {}  # conversation id -> conv; message id -> (conv, msg)
calls = []            # call sessions in creation order
files = {}            # url path -> (content type, bytes)
rooms = {}            # relay room id -> [WsConn]
seq = [1000]

def err(code, msg):
    return code, {"success": False, "message": msg}

def nid():
    seq[0] += 1
    return seq[0]

PROFILE_KEYS = ("id", "name", "email", "phone", "userType", "profilePic", "coverPhoto", "bio", "location", "studioName")
PHOTO_KEYS = ("id", "name", "studioName", "location", "rating", "reviewCount", "startingPrice", "specialties", "bio",
              "profilePic", "coverPhoto", "isVerified", "categorySlug", "phone")

def put_user(u):
    users[u["id"]] = u
    by_email[u["email"].lower()] = u["id"]
    for k in ("profilePic", "coverPhoto"):  # the only pictures this stand-in makes up: those it hands out
        if u.get(k, "").startswith(BASE + "/uploads/"):
            files.setdefault(u[k][len(BASE):], ("image/png", png(u[k][len(BASE):])))

def key(x):
    """Canonical party key: a known user id, the id of a known email, else the value itself."""
    x = str(x or "").strip()
    if x in users:
        return x
    return by_email.get(x.lower(), x.lower() if "@" in x else x)

def name_of(k):
    return users[k]["name"] if k in users else names.get(k) or k.split("@")[0]

def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def clock(ts):
    return datetime.fromtimestamp(ts).strftime("%I:%M %p")

def ymd(s):
    s = (s or "").strip()
    for f in ("%Y-%m-%d", "%d %b %Y", "%d %B %Y", "%d/%m/%Y", "%d-%m-%Y", "%d/%m/%y"):
        try:
            return datetime.strptime(s, f).strftime("%Y-%m-%d")
        except ValueError:
            pass
    return s or datetime.now().strftime("%Y-%m-%d")

def money(s):
    c = str(s or "0").replace("₹", "").replace(",", "").replace("Rs.", "").strip() or "0"
    return "%.2f" % float(c)

def mk_hash(*parts):
    return hashlib.sha256("|".join(map(str, parts + (time.time(),))).encode()).hexdigest()[:32]

def human(n):
    return "%d B" % n if n < 1024 else "%.1f KB" % (n / 1024) if n < 1 << 20 else "%.1f MB" % (n / (1 << 20))

def png(name, w=64, h=64):
    c = hashlib.md5(name.encode()).digest()
    rgb = bytes(64 + b * 3 // 4 for b in c[:3])
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = (b"\x00" + rgb * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

CTYPES = {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg", "webp": "image/webp", "pdf": "application/pdf"}

def safe(n, default="file"):
    n = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(str(n or "")).strip()).lstrip(".")
    return n or default

def store(path, name, data):
    files[path] = (CTYPES.get(name.rsplit(".", 1)[-1].lower(), "application/octet-stream"), data)
    return BASE + path

for p in PHOTOGRAPHERS:
    put_user(dict(p, userType="Photographer"))

# ---------------------------------------------------------------- accounts and profile
def profile(u):
    return {k: u.get(k, "") for k in PROFILE_KEYS}

def new_user(email, **f):
    uid = "usr_%d" % nid()
    u = dict(id=uid, email=email, name=email.split("@")[0], phone="", userType="Customer", bio="", location="",
             studioName="", profilePic="%s/uploads/%s.png" % (BASE, uid), coverPhoto="%s/uploads/%s_cover.png" % (BASE, uid))
    u.update(f)
    put_user(u)
    return u

def r_register_get(q, b):
    u = users.get(by_email.get(str(q.get("email", "")).strip().lower(), ""))
    if not u or not u.get("registeredAt"):
        return err(404, "No account registered for this email")
    return {"success": True, "user": dict(profile(u), referralCode=u.get("referralCode", ""), registeredAt=u["registeredAt"])}

def upsert(email, f):
    u = users.get(by_email.get(email, ""))
    if not u:
        return new_user(email, **f)
    u.update(f)
    return u

def r_register(q, b):
    email = str(b.get("email", "")).strip().lower()
    if not b.get("name") or "@" not in email or len(str(b.get("password", ""))) < 6:
        return err(400, "name, valid email and a password of 6+ characters are required")
    if users.get(by_email.get(email, ""), {}).get("registeredAt"):
        return err(409, "Email already registered")
    u = upsert(email, dict(name=b["name"], phone=str(b.get("phone", "")), userType=str(b.get("userType") or "Customer"),
                           referralCode=str(b.get("referralCode", "")), registeredAt=now_iso(),
                           passwordHash=hashlib.sha256(str(b["password"]).encode()).hexdigest()))
    return {"success": True, "message": "Account created", "user": profile(u)}

def r_profile(q, b):
    u = users.get(by_email.get(str(q.get("email", "")).strip().lower(), ""))
    if not u:
        return err(404, "User not found")
    return {"success": True, "user": profile(u)}

def r_profile_update(q, b):
    email = str(b.get("email", "")).strip().lower()
    if "@" not in email:
        return err(400, "email required")
    f = {k: str(b[k]) for k in ("name", "phone", "studioName", "bio", "location") if k in b}
    u = upsert(email, f)
    return {"success": True, "message": "Profile updated", "user": profile(u)}

def r_photographers(q, b):
    try:
        lim = max(0, int(q.get("limit", 50)))
    except ValueError:
        lim = 50
    lst = [{k: users[p["id"]].get(k, p.get(k)) for k in PHOTO_KEYS} for p in PHOTOGRAPHERS]
    return {"success": True, "total": len(lst), "photographers": lst[:lim]}

# ---------------------------------------------------------------- sales
def book(email):
    return sales.setdefault(str(email or "").strip().lower(), {"quotations": [], "agreements": []})

def r_sales(q, b):
    s = book(q.get("email"))
    return {"success": True, "quotations": s["quotations"][::-1], "agreements": s["agreements"][::-1]}

def r_quotation(q, b):
    if not str(b.get("clientName", "")).strip():
        return err(200, "Client name is required")
    try:
        total = money(b.get("totalPrice"))
    except ValueError:
        return err(200, "Total price must be a number")
    i = nid()
    qt = {"id": str(i), "unique_hash": mk_hash("q", i, b.get("email")), "quotation_no": "DI-%d" % i,
          "client_name": b["clientName"], "client_phone": b.get("clientPhone", ""), "client_email": b.get("clientEmail", ""),
          "client_address": b.get("clientAddress", ""), "package_name": b.get("packageName", ""), "total_price": total,
          "quotation_date": ymd(b.get("quotationDate")), "details": b.get("details", ""),
          "created_at": datetime.now().strftime("%Y-%m-%d %H:%M:%S")}
    book(b.get("email"))["quotations"].append(qt)
    return {"success": True, "message": "Quotation created", "quotation": qt}

def r_agreement(q, b):
    if not str(b.get("clientName", "")).strip():
        return err(200, "Client name is required")
    try:
        tot, adv = money(b.get("totalAmount")), money(b.get("advanceAmount"))
    except ValueError:
        return err(200, "Amounts must be numbers")
    i = nid()
    ag = {"id": str(i), "unique_hash": mk_hash("a", i, b.get("email")), "agreement_no": "AGR-%d" % i,
          "name": b["clientName"], "mobile": b.get("clientMobile", ""), "email": b.get("clientEmail", ""),
          "venue": b.get("venue", ""), "billing_date": ymd(b.get("billingDate")), "total_amount": tot,
          "advance_amount": adv, "due_amount": "%.2f" % (float(tot) - float(adv)), "is_agreed": 0,
          "deliverables": b.get("deliverables", ""), "created_at": datetime.now().strftime("%Y-%m-%d %H:%M:%S")}
    book(b.get("email"))["agreements"].append(ag)
    return {"success": True, "message": "Agreement created", "agreement": ag}

# ---------------------------------------------------------------- chat and presence
def online(k):
    return presence.get(k) == "online"

def peer_of(c, me):
    return next((m for m in c["members"] if m != me), me)

def find_conv(cid, me, peer):
    c = convs.get(cid)
    if c and me in c["members"]:
        return c
    if peer:
        pair = sorted({me, peer})
        return next((c for c in convs.values() if sorted(set(c["members"])) == pair), None)

def msg_json(m, me):
    att = m["attachments"][0] if m["attachments"] else ""
    ext = att.rsplit(".", 1)[-1].lower() if "." in att[-6:] else ""
    img, pdf = ext in ("jpg", "jpeg", "png", "webp"), ext == "pdf"
    doc, f = bool(att) and not img, files.get(urlsplit(att).path)
    nm, size, st = att.rsplit("/", 1)[-1], human(len(f[1])) if f else "", m["status"]
    return {"id": m["id"], "text": m["text"], "isSender": m["sender"] == me, "time": clock(m["ts"]), "sentAt": m["sentAt"],
            "status": st, "isRead": st == "read", "isDelivered": st in ("delivered", "read"), "attachmentUrl": att,
            "attachments": m["attachments"], "hasImage": img, "hasDocument": doc, "hasPdfAttachment": pdf,
            "docName": nm * doc, "docSize": size * doc, "pdfName": nm * pdf, "pdfSize": size * pdf, "thumbnail": m["thumbnail"]}

def preview(m):
    if m["text"]:
        return m["text"]
    a = m["attachments"][0] if m["attachments"] else ""
    return ("Photo" if re.search(r"\.(jpe?g|png|webp)$", a, re.I) else "Document: " + a.rsplit("/", 1)[-1]) if a else ""

def r_conversations(q, b):
    me = key(q.get("email"))
    out, peers = [], set()
    for c in sorted(convs.values(), key=lambda c: c["updated"], reverse=True):
        if me not in c["members"]:
            continue
        peer = peer_of(c, me)
        peers.add(peer)
        for m in c["messages"]:
            if m["sender"] != me and m["status"] == "sent":
                m["status"] = "delivered"
        last = c["messages"][-1] if c["messages"] else None
        pu = users.get(peer, {})
        out.append({"id": c["id"], "peerId": peer, "peerName": name_of(peer),
                    "peerSubtitle": pu.get("studioName") or pu.get("userType") or "DrariTra User",
                    "avatarUrl": pu.get("profilePic", ""), "lastMessage": preview(last) if last else "",
                    "lastMessageTime": clock(last["ts"]) if last else "", "lastMessageAt": last["sentAt"] if last else "",
                    "unreadCount": sum(1 for m in c["messages"] if m["sender"] != me and m["status"] != "read"),
                    "isOnline": online(peer), "phone": pu.get("phone", "")})
    contacts = [{"id": "conv_" + u["id"], "peerId": u["id"], "peerName": u["name"],
                 "peerSubtitle": u.get("studioName") or u.get("userType", ""), "avatarUrl": u.get("profilePic", ""),
                 "lastMessage": "Tap to start conversation", "lastMessageTime": "", "isOnline": online(u["id"]),
                 "phone": u.get("phone", "")} for u in users.values() if u["id"] != me and u["id"] not in peers]
    return {"success": True, "conversations": out, "contacts": contacts}

def r_messages(q, b):
    me, peer = key(q.get("email")), key(q.get("peerId"))
    c = find_conv(q.get("conversationId", ""), me, peer)
    if not c:
        return {"success": True, "conversationId": q.get("conversationId", ""), "messages": [], "peerIsOnline": online(peer)}
    for m in c["messages"]:
        if m["sender"] != me:
            m["status"] = "read"
    return {"success": True, "conversationId": c["id"], "peerId": peer_of(c, me), "peerIsOnline": online(peer_of(c, me)),
            "messages": [msg_json(m, me) for m in c["messages"]]}

def r_send(q, b):
    me, peer = key(b.get("email")), key(b.get("recipientId"))
    atts = [str(a) for a in b.get("attachments") or []]
    if not me or not peer or not (str(b.get("text", "")).strip() or atts):
        return err(400, "email, recipientId and text or attachments are required")
    c = find_conv(str(b.get("conversationId", "")), me, peer)
    if not c:
        cid = str(b.get("conversationId", ""))
        cid = cid if cid and cid not in convs else "c%d" % nid()
        c = convs[cid] = {"id": cid, "members": [me, peer], "messages": [], "updated": time.time()}
    ts = time.time()
    m = {"id": "m%d" % nid(), "sender": me, "text": str(b.get("text", "")), "attachments": atts,
         "thumbnail": str(b.get("thumbnail", "")), "status": "sent", "ts": ts, "sentAt": now_iso()}
    c["messages"].append(m)
    c["updated"] = ts
    msgs[m["id"]] = (c, m)
    return {"success": True, "conversationId": c["id"], "message": msg_json(m, me)}

def r_upload(q, b):
    f = b.get("file")
    if not isinstance(f, tuple):
        return err(400, "multipart field 'file' required")
    name = safe(f[0], "upload.bin")
    url = store("/uploads/chat/%d/%s" % (nid(), name), name, f[1])
    return {"success": True, "url": url, "fileName": name, "size": len(f[1])}

def r_delete(q, b):
    cm = msgs.pop(str(b.get("messageId", "")), None)
    if not cm:
        return err(404, "Message not found")
    cm[0]["messages"].remove(cm[1])
    return {"success": True, "messageId": cm[1]["id"]}

def r_ack(q, b):
    cm = msgs.get(str(b.get("messageId", "")))
    if not cm:
        return err(404, "Message not found")
    if cm[1]["status"] == "sent":
        cm[1]["status"] = "delivered"
    return {"success": True, "status": cm[1]["status"]}

def r_presence(q, b):
    k = key(b.get("email"))
    if not k:
        return err(400, "email required")
    presence[k] = str(b.get("status") or "online")
    return {"success": True, "status": presence[k]}

# ---------------------------------------------------------------- calls
FINAL = ("ended", "declined", "busy")

def expire():
    for c in calls:
        if c["status"] == "ringing" and time.time() - c["_t"] > RING_TIMEOUT:
            c.update(status="ended", endReason="missed", endedAt=now_iso())

def pub(c):
    return {k: v for k, v in c.items() if not k.startswith("_")}

def r_initiate(q, b):
    if not b.get("recipientId") or not b.get("callerId"):
        return err(400, "callerId and recipientId are required")
    cid = str(b.get("customCallId") or "call_%d_%s" % (nid(), os.urandom(3).hex()))
    ck, rk = key(b.get("callerId")), key(b.get("recipientId"))
    if b.get("callerName"):
        names.setdefault(ck, b["callerName"])
    if b.get("recipientName"):
        names.setdefault(rk, b["recipientName"])
    cu = users.get(ck) or users.get(key(b.get("callerEmail")), {})
    c = {"callId": cid, "roomCallId": str(b.get("roomCallId") or cid), "callerId": str(b["callerId"]),
         "callerEmail": b.get("callerEmail", ""), "callerName": b.get("callerName") or name_of(ck),
         "callerPhone": cu.get("phone", ""), "callerAvatar": cu.get("profilePic", ""),
         "recipientId": str(b["recipientId"]), "recipientName": b.get("recipientName") or name_of(rk),
         "recipientPhone": b.get("recipientPhone", ""), "conversationId": b.get("conversationId", ""),
         "isGroupCall": bool(b.get("isGroupCall")), "status": "ringing", "createdAt": now_iso(),
         "answeredAt": "", "endedAt": "", "endReason": "", "_t": time.time()}
    calls[:] = [x for x in calls if x["callId"] != cid] + [c]
    return {"success": True, "callId": cid, "session": pub(c)}

def r_check(q, b):
    expire()
    me = {key(q.get("userId")), key(q.get("email"))} - {""}
    ring = [c for c in calls if c["status"] == "ringing" and key(c["recipientId"]) in me]
    if not ring:
        return {"success": True, "hasIncomingCall": False}
    return {"success": True, "hasIncomingCall": True, "callSession": pub(ring[-1])}

def call_by(cid):
    return next((c for c in calls if c["callId"] == cid), None)

def r_status(q, b):
    expire()
    c = call_by(q.get("callId"))
    if not c:
        return err(404, "Unknown call")
    return {"success": True, "status": c["status"], "session": pub(c)}

def r_answer(q, b):
    expire()
    c = call_by(b.get("callId"))
    if not c:
        return err(404, "Unknown call")
    if c["status"] != "ringing":
        return {"success": c["status"] == "connected", "status": c["status"], "message": "Call is " + c["status"]}
    c.update(status="connected", answeredAt=now_iso())
    return {"success": True, "status": "connected", "session": pub(c)}

def r_end(q, b):
    cid = str(b.get("callId", ""))
    reason = str(b.get("reason") or "ended")
    hit = [c for c in calls if c["callId"] == cid] or [c for c in calls if c["roomCallId"] == cid]
    if not hit:
        return err(404, "Unknown call")
    if b.get("endRoom") or not call_by(cid):
        rooms_ = {c["roomCallId"] for c in hit}
        hit = [c for c in calls if c["roomCallId"] in rooms_]
    for c in hit:
        if c["status"] not in FINAL:
            c.update(status=reason if reason in ("declined", "busy") else "ended", endReason=reason, endedAt=now_iso())
    return {"success": True, "status": hit[0]["status"], "ended": [c["callId"] for c in hit]}

def ws_users(room):
    out = []
    for w in rooms.get(room, []):
        if w.user not in out:
            out.append(w.user)
    return out

def r_room(q, b):
    expire()
    rid = str(q.get("roomCallId", ""))
    cs = [c for c in calls if c["roomCallId"] == rid]
    ws = ws_users(rid)
    conn = {key(c["recipientId"]) for c in cs if c["status"] == "connected"} | {key(u) for u in ws}
    return {"success": True, "roomCallId": rid, "participants": [
        {k: c[k] for k in ("callId", "recipientId", "recipientName", "callerId", "callerName", "status")} for c in cs],
        "wsUsers": ws, "totalConnected": len(conn), "allEnded": bool(cs) and all(c["status"] in FINAL for c in cs)}

# ---------------------------------------------------------------- camera live sync
def r_cam_events(q, b):
    if not q.get("email"):
        return err(400, "email required")
    return {"success": True, "events": EVENTS}

def r_cam_upload(q, b):
    f, ev = b.get("file"), next((e for e in EVENTS if e["id"] == str(b.get("eventId", ""))), None)
    if not isinstance(f, tuple):
        return err(400, "multipart field 'file' required")
    if not ev:
        return err(404, "Unknown event")
    fid = str(b.get("folderId", ""))
    # An event without folders takes folder 0, which the app offers as "Camera Photos (Auto-Create)".
    if fid not in [str(x["id"]) for x in ev["folders"]] + ([] if ev["folders"] else ["0"]):
        return err(400, "Unknown folder for this event")
    name = safe(b.get("filename") or f[0], "photo_%d.jpg" % nid())
    url = store("/uploads/camera/%s/%s/%s" % (safe(ev["id"]), safe(fid), name), name, f[1])
    return {"success": True, "url": url, "size": len(f[1]), "eventId": ev["id"], "folderId": fid}

# ---------------------------------------------------------------- DNS over HTTPS and SSO page
def dns_answer(qb):
    qid, flags, qd = struct.unpack(">HHH", qb[:6])
    i, labels = 12, []
    while qb[i]:
        labels.append(qb[i + 1:i + 1 + qb[i]].decode("ascii", "replace"))
        i += 1 + qb[i]
    qtype = struct.unpack(">H", qb[i + 1:i + 3])[0]
    question = qb[12:i + 5]
    if qd != 1 or len(question) < 5:
        raise ValueError("one question expected")
    ips = ZONE.get(".".join(labels).lower())
    ans = b"".join(b"\xc0\x0c" + struct.pack(">HHIH", 1, 1, 60, 4) + socket.inet_aton(ip)
                   for ip in (ips or []) if qtype in (1, 255))
    rflags = 0x8000 | 0x0400 | (flags & 0x7900) | 0x0080 | (0 if ips else 3)
    return struct.pack(">HHHHHH", qid, rflags, 1, len(ans) // 16, 0, 0) + question + ans

def b64d(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))

def sso_page(q):
    tok, nxt = q.get("token", ""), q.get("next", "/")
    try:
        h, p, s = tok.split(".")
        good = hmac.compare_digest(b64d(s), hmac.new(SSO_SECRET, (h + "." + p).encode(), hashlib.sha256).digest())
        claims = json.loads(b64d(p))
        good = good and json.loads(b64d(h)).get("alg") == "HS256" and claims.get("exp", 0) >= time.time()
    except Exception:
        good = False
    if not good:
        return 401, "<html><body><h1>401 Unauthorized</h1><p>Invalid or expired SSO token.</p></body></html>"
    e = html.escape
    return 200, ("<html><head><title>Signed in</title></head><body><h1>Welcome, %s</h1><p id='email'>%s</p>"
                 "<p>Continue to <a id='next' href='%s'>%s</a></p></body></html>"
                 % (e(claims.get("name", "")), e(claims.get("email", "")), e(nxt), e(nxt)))

# ---------------------------------------------------------------- WebSocket voice relay (RFC 6455)
class WsConn:
    def __init__(self, sock, room, user):
        self.sock, self.room, self.user, self.out = sock, room, user, []
        self.rp, self.wp = os.pipe()
        os.set_blocking(self.wp, False)

    def queue(self, op, payload):
        n = len(payload)
        hdr = bytes([0x80 | op]) + (bytes([n]) if n < 126 else struct.pack(">BH", 126, n) if n < 65536
                                     else struct.pack(">BQ", 127, n))
        with L:  # fds are closed under L too, so no write lands on a closed (or reused) fd
            if self.wp is not None and len(self.out) < 500:
                self.out.append(hdr + payload)
                try:
                    os.write(self.wp, b"x")
                except BlockingIOError:
                    pass  # the pipe already holds a wake-up

    def recv(self, n):
        d = b""
        while len(d) < n:
            c = self.sock.recv(n - len(d))
            if not c:
                raise EOFError
            d += c
        return d

    def frame(self):
        b0, b1 = self.recv(2)
        n = b1 & 0x7F
        n = struct.unpack(">H", self.recv(2))[0] if n == 126 else struct.unpack(">Q", self.recv(8))[0] if n == 127 else n
        if not b1 & 0x80 or b0 & 0x70 or n > 4 << 20:
            raise ValueError("protocol error")
        mask = self.recv(4)
        p = self.recv(n)
        if n:
            p = (int.from_bytes(p, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
        return b0 & 0x80, b0 & 0x0F, p

    def flush(self):
        with L:
            out, self.out = self.out, []
        for d in out:
            self.sock.sendall(d)

    def run(self):
        op0, buf = None, b""
        while True:
            self.flush()
            if not self.sock.pending():
                r, _, _ = select.select([self.sock, self.rp], [], [], 30)
                if self.rp in r:
                    os.read(self.rp, 4096)
                if self.sock not in r:
                    continue
            fin, op, p = self.frame()
            if op == 8:
                self.queue(8, p[:2])
                self.flush()
                return
            if op == 9:
                self.queue(10, p)
            elif op in (1, 2) or (op == 0 and op0):
                op0, buf = (op if op else op0), (buf + p if op == 0 else p)
                if fin:
                    if op0 == 2:
                        with L:
                            for w in rooms.get(self.room, []):
                                if w is not self:
                                    w.queue(2, buf)
                    op0, buf = None, b""

def presence_push(room):
    with L:
        us = ws_users(room)
        msg = json.dumps({"type": "room_presence", "roomCallId": room, "connectedUsers": us, "count": len(us)}).encode()
        for w in rooms.get(room, []):
            w.queue(1, msg)

# ---------------------------------------------------------------- HTTP plumbing
ROUTES = {
    ("POST", "/api/app/register"): r_register, ("GET", "/api/app/register"): r_register_get,
    ("GET", API + "profile"): r_profile, ("POST", API + "profile/update"): r_profile_update,
    ("GET", API + "photographers"): r_photographers, ("GET", API + "sales"): r_sales,
    ("POST", API + "quotations/create"): r_quotation, ("POST", API + "agreements/create"): r_agreement,
    ("GET", API + "chat/conversations"): r_conversations, ("GET", API + "chat/messages"): r_messages,
    ("POST", API + "chat/send"): r_send, ("POST", API + "chat/upload"): r_upload,
    ("POST", API + "chat/delete-message"): r_delete, ("POST", API + "chat/ack-delivery"): r_ack,
    ("POST", API + "presence"): r_presence, ("POST", API + "call/initiate"): r_initiate,
    ("GET", API + "call/check"): r_check, ("GET", API + "call/status"): r_status,
    ("GET", API + "call/room-status"): r_room, ("POST", API + "call/answer"): r_answer,
    ("POST", API + "call/end"): r_end, ("GET", API + "camera/events"): r_cam_events,
    ("POST", API + "camera/upload"): r_cam_upload,
}

def multipart(ctype, body):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    out = {}
    for part in body.split(b"--" + m.group(1).encode())[1:-1]:
        head, _, data = part[2:].partition(b"\r\n\r\n")
        h = head.decode("utf-8", "replace")
        nm, fn = re.search(r'\bname="([^"]*)"', h), re.search(r'filename="([^"]*)"', h)
        if nm:
            data = data[:-2] if data.endswith(b"\r\n") else data
            out[nm.group(1)] = (fn.group(1), data) if fn else data.decode("utf-8", "replace")
    return out

class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "DrariTraStub/1"

    def setup(self):
        self.request.settimeout(60)
        self.request.do_handshake()
        super().setup()

    def reply(self, code, ctype, data, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            d = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                d += self.rfile.read(n)
                self.rfile.readline()
                if not n:
                    return d
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        u = urlsplit(self.path)
        path, q = u.path.rstrip("/") or "/", {k: v[0] for k, v in parse_qs(u.query).items()}
        raw = self.body() if method == "POST" else b""
        try:
            if path == "/ws/call" and self.headers.get("Upgrade", "").lower() == "websocket":
                return self.websocket(q)
            if path == "/dns-query":
                try:
                    qb = raw if method == "POST" else b64d(q.get("dns", ""))
                    return self.reply(200, "application/dns-message", dns_answer(qb), [("Cache-Control", "max-age=60")])
                except Exception:
                    return self.reply(400, "text/plain", b"bad DNS query")
            if path == "/auth/app-mpb-sso":
                code, page = sso_page(q)
                return self.reply(code, "text/html; charset=utf-8", page.encode())
            if method == "GET" and path.startswith("/uploads/"):
                with L:
                    f = files.get(path)
                if f:
                    return self.reply(200, f[0], f[1])
                return self.reply(404, "text/plain", b"not found")
            fn = ROUTES.get((method, path))
            if not fn:
                return self.send_json(404, {"success": False, "message": "Not found"})
            ct = self.headers.get("Content-Type", "")
            b = multipart(ct, raw) if "multipart/" in ct else json.loads(raw or b"{}")
            with L:
                r = fn(q, b if isinstance(b, dict) else {})
            self.send_json(*(r if isinstance(r, tuple) else (200, r)))
        except (ValueError, AttributeError, KeyError, TypeError) as e:
            self.send_json(400, {"success": False, "message": "Bad request: %s" % e})

    def send_json(self, code, obj):
        self.reply(code, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode())

    def websocket(self, q):
        k = self.headers.get("Sec-WebSocket-Key", "")
        if not k or not q.get("callId"):
            return self.reply(400, "text/plain", b"callId and Sec-WebSocket-Key required")
        acc = base64.b64encode(hashlib.sha1((k + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          "Sec-WebSocket-Accept: %s\r\n\r\n" % acc).encode())
        self.close_connection = True
        w = WsConn(self.request, q["callId"], q.get("userId") or "user")
        with L:
            rooms.setdefault(w.room, []).append(w)
        presence_push(w.room)
        try:
            w.run()
        except (OSError, EOFError, ValueError):
            pass
        finally:
            with L:
                rooms[w.room].remove(w)
                if not rooms[w.room]:
                    del rooms[w.room]
                os.close(w.rp), os.close(w.wp)
                w.wp = None
            presence_push(w.room)

class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def get_request(self):
        s, a = self.socket.accept()
        return self.ctx.wrap_socket(s, server_side=True, do_handshake_on_connect=False), a

    def handle_error(self, request, addr):
        sys.stderr.write("connection from %s failed: %s\n" % (addr[0], sys.exc_info()[1]))

if __name__ == "__main__":
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    ctx.set_alpn_protocols(["http/1.1"])
    srv = Server((ADDR, int(os.environ.get("STUBS_PORT", "443"))), H)
    srv.ctx = ctx
    print("stand-in servers listening on %s:%d" % srv.server_address, flush=True)
    srv.serve_forever()
