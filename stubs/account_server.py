#!/usr/bin/env python3
"""STAND-IN for the VPN provider's account server (a sign-in service, not rebuilt here).

Listens on 127.0.0.1:38422 and answers the three calls the app makes, from the codes in
stubs/accounts.json (read again on each call, so disabling a code there takes effect at once):
  POST /api/activate {code, device_id, ...}   -> 200 {ok, device_token, label, node} / 404 / 403
  POST /api/verify {code, device_id, device_token} -> the same answer / 401 / 403
  GET  /api/quota (X-Device-Token, X-Device-Id) -> the quota of the code's cycle / 401 / 403
Device tokens are random and kept in memory for as long as the server runs.
Usage: python3 stubs/account_server.py [data file] [port]
"""
import calendar, datetime, json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 38422
TOKENS = {}  # device token -> (code, device id)


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def month_day(year, month, day):
    return datetime.date(year, month, min(day, calendar.monthrange(year, month)[1]))


def quota(entry):
    today, day = datetime.date.today(), entry.get("reset_day", 1)
    start = month_day(today.year, today.month, day)
    if start > today:
        start = month_day(today.year - (today.month == 1), (today.month - 2) % 12 + 1, day)
    nxt = month_day(start.year + (start.month == 12), start.month % 12 + 1, day)
    total, used = entry["quota_bytes"], entry.get("used_bytes", 0)
    return {"reset_day": day, "cycle_start": start.isoformat(), "next_reset": nxt.isoformat(),
            "days_remaining": (nxt - today).days, "quota_bytes": total, "used_bytes": used,
            "remaining_bytes": max(total - used, 0), "percent_used": round(100.0 * used / max(total, 1), 2)}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def account(self, data, token, device_id):
        """The code behind a token issued to this device, or an error reply's (status, body)."""
        code, owner = TOKENS.get(token, (None, None))
        if code is None or owner != device_id:
            return None, (401, {"ok": False, "error": "设备未激活或登录已失效"})
        entry = data["codes"].get(code)
        if entry is None or entry.get("disabled"):
            return None, (403, {"ok": False, "error": "激活码已被停用"})
        return code, None

    def granted(self, data, code, token):
        entry = data["codes"][code]
        node = dict(data["node"], uuid=entry["uuid"], quota_url=f"http://127.0.0.1:{PORT}/api/quota")
        return 200, {"ok": True, "device_token": token, "label": entry["label"], "node": node}

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        data, device_id = load(), body.get("device_id", "")
        if self.path == "/api/activate":
            code = str(body.get("code", "")).strip().upper()
            entry = data["codes"].get(code)
            if entry is None:
                return self.reply(404, {"ok": False, "error": "激活码不存在"})
            if entry.get("disabled"):
                return self.reply(403, {"ok": False, "error": "激活码已被停用"})
            token = next((t for t, v in TOKENS.items() if v == (code, device_id)), None) or secrets.token_hex(16)
            TOKENS[token] = (code, device_id)
            return self.reply(*self.granted(data, code, token))
        if self.path == "/api/verify":
            code, error = self.account(data, body.get("device_token", ""), device_id)
            return self.reply(*(error or self.granted(data, code, body["device_token"])))
        self.reply(404, {"ok": False, "error": "not found"})

    def do_GET(self):
        if self.path != "/api/quota":
            return self.reply(404, {"ok": False, "error": "not found"})
        data = load()
        code, error = self.account(data, self.headers.get("X-Device-Token", ""), self.headers.get("X-Device-Id", ""))
        self.reply(*(error or (200, quota(data["codes"][code]))))


if __name__ == "__main__":
    print(f"account server stand-in on 127.0.0.1:{PORT}, codes from {DATA}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
