#!/usr/bin/env python3
# Stand-in for the portal API (api.portal.example) and api.ipify.org, which can't be reached here.
# An HTTP proxy on 127.0.0.1 that answers the app's requests itself; https comes as CONNECT and is
# served over TLS with portal.crt/portal.key (trusted through portal.p12, password "changeit"); app_info only so.
# portal.key is also the portal's RSA key: its public half is GlobalVariable.pubKey.
# Usage: python3 stubs/portal.py PORT [ANDROID_VERSION]   (ANDROID_VERSION defaults to 1.0.3)
import json, os, re, ssl, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
VERSION = sys.argv[2] if len(sys.argv) > 2 else "1.0.3"
PORTAL = "https://api.portal.example/"
USERS = {"alice": ("alice123", "101", False), "bob": ("bob456", "102", False), "carol": ("carol789", "103", True)}
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "portal.crt"), os.path.join(HERE, "portal.key"))


def login(form):
    name, password = form.get("username", [""])[0], form.get("password", [""])[0]
    if not name or not password:
        return {"code": "-3"}
    if not re.fullmatch(r"\w{3,20}", name):
        return {"code": "-1"}
    user = USERS.get(name)
    if user is None or user[0] != password:
        return {"code": "-2"}
    if user[2]:
        return {"code": "-22"}
    return {"code": "1", "data": {"session_id": uuid.uuid4().hex, "user_id": user[1]}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), self.connection.makefile("wb")

    def do_GET(self):
        url = urlsplit(self.path)
        host = url.hostname or self.headers.get("Host", "").split(":")[0]
        page = parse_qs(url.query).get("page", [""])[0]
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())
        if host == "api.ipify.org":
            body = {"ip": self.client_address[0]}
        elif host == "api.portal.example" and page == "app_info" and isinstance(self.connection, ssl.SSLSocket):
            body = {"code": "1", "data": {"android_version": VERSION, "android_link": PORTAL + "app.apk",
                                          "new_tab": ["/deposit", "/livechat"], "domain": PORTAL}}
        elif host == "api.portal.example" and page == "login_submitter":
            body = login(form)
        else:
            return self.send_error(404)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("listening", flush=True)
    server.serve_forever()
