#!/usr/bin/env python3
"""Stand-in for the quiz server, which can't be reached from here (see the README).

A small working replacement written from the app's callers: it answers the POST requests the app
sends to index.php/api/Logic/<Method>, each with a form field `json`, and knows the user by the
X-Auth-Token header. It keeps its state in memory: users, tokens, scores, solved-puzzle histories,
the puzzles it starts from puzzles.json and the ones users add. Puzzles travel as the app reads
them: the text in the store's word order and escapes, then hex, the answer in hex.

    python3 stubs/server/quiz_server.py [--port 8080] [--data stubs/server/puzzles.json]

The app sends its requests here when started with -Dlogic.server=http://127.0.0.1:8080.
"""
import argparse
import datetime
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


def encode_text(text):
    """The inverse of the app's DatabaseHelper.decode: words interleaved from both ends, reversed, escaped."""
    words = text.strip().split(" ")
    order = [None] * len(words)
    for i, word in enumerate(words):
        order[i // 2 if i % 2 == 0 else len(words) - 1 - i // 2] = word
    return " ".join(order)[::-1].replace("`", "*+*").replace("'", "*~*").replace('"', "*-*")


def to_hex(text):
    return text.encode("utf-8").hex()


class Store:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.puzzles = list(data["puzzles"])
        self.ads = data["ads"]
        self.users = {}
        for user in data["users"]:
            self.users[user["login"]] = dict(user, history={h["logic_id"]: h["star"] for h in user["history"]},
                                             last_ad=0)
        self.tokens = {}

    def user(self, token):
        return self.users.get(self.tokens.get(token)) if token else None

    def new_token(self, login):
        for old in [t for t, owner in self.tokens.items() if owner == login]:
            del self.tokens[old]
        token = secrets.token_hex(16)
        self.tokens[token] = login
        return token

    @staticmethod
    def full_name(user):
        return "%s %s" % (user["firstname"], user["lastname"])

    def handle(self, method, body, token):
        user = self.user(token)
        if method == "GetListExample":
            since = body.get("MyDate", "")
            return {"successful": True, "result": [
                {"logic_id": p["id"], "logic_hash": to_hex(encode_text(p["text"])), "logic_answer_hash": to_hex(p["answer"]),
                 "star": p["star"], "answer_length": len(p["answer"]), "hint_id": p["hint_id"],
                 "fullname": p.get("author", "Мантиқ")}
                for p in self.puzzles if p["date"] >= since]}
        if method == "LogIn":
            found = self.users.get(body.get("login"))
            if not found or found["password"] != body.get("password"):
                return {"successful": False, "token": "", "IsUser": False}
            return {"successful": True, "token": self.new_token(found["login"]), "IsUser": True,
                    "firstname": found["firstname"], "lastname": found["lastname"], "score": found["score"]}
        if method == "GetNewToken":
            found = self.users.get(body.get("login"))
            if not found or found["password"] != body.get("password"):
                return {"successful": False}
            return {"successful": True, "NewToken": self.new_token(found["login"])}
        if method == "ValidateLogin":
            return {"hasLogin": body.get("login") in self.users}
        if method == "Registration":
            if not body.get("login") or body["login"] in self.users:
                return {"successful": False}
            self.users[body["login"]] = {"firstname": body.get("firstname", ""), "lastname": body.get("lastname", ""),
                                         "login": body["login"], "password": body.get("password", ""),
                                         "score": int(body.get("score", 0)), "history": {}, "last_ad": 0}
            return {"successful": True}
        if method == "GetRating":
            if user and body.get("IsUser") == "true":
                user["score"] = int(body.get("score", user["score"]))
            ranked = sorted(self.users.values(), key=lambda u: -u["score"])
            return {"successful": True, "result": [
                {"order": i + 1, "fullname": self.full_name(u), "score": u["score"], "IsUser": 1 if u is user else 0}
                for i, u in enumerate(ranked)]}
        if method == "GetFullInfoUser":
            wait = 0
            if user:
                wait = max(0, int(user["last_ad"] + self.ads["intervalAds"] - time.time()))
            return {"successful": True, "result": {"score": user["score"] if user else 0, "second": wait,
                                                   "intervalAds": self.ads["intervalAds"], "costAds": self.ads["costAds"]}}
        if not user:
            return {"successful": False, "message": "unknown token"}
        if method == "GetHistory":
            return {"successful": True, "result": [{"logic_id": k, "star": v} for k, v in sorted(user["history"].items())]}
        if method == "AddHistory":
            for entry in body.get("listHistory", []):
                user["history"][int(entry["logic_id"])] = int(entry["star"])
            return {"successful": True}
        if method == "UpdateUserInfo":
            login = body.get("login") or user["login"]
            if login != user["login"]:
                if login in self.users:
                    return {"successful": False}
                del self.users[user["login"]]
                self.users[login] = user
                for t in [t for t, owner in self.tokens.items() if owner == user["login"]]:
                    self.tokens[t] = login
                user["login"] = login
            user.update(firstname=body.get("firstname", user["firstname"]), lastname=body.get("lastname", user["lastname"]),
                        password=body.get("password") or user["password"])
            return {"successful": True}
        if method == "MinusScore":
            user["score"] -= int(body.get("score", 0))
            return {"successful": True}
        if method == "SeeAds":
            if time.time() - user["last_ad"] < self.ads["intervalAds"]:
                return {"successful": False}
            user["last_ad"] = time.time()
            user["score"] += self.ads["costAds"]
            return {"successful": True}
        if method == "AddOrUpdateQuestion":
            text, answer = body.get("logic_hash", "").strip(), body.get("logic_answer_hash", "").strip()
            if not text or not answer:
                return {"successful": False}
            self.puzzles.append({"id": max(p["id"] for p in self.puzzles) + 1, "text": text, "answer": answer, "star": 5,
                                 "hint_id": 1 if answer.isdigit() else 2, "date": datetime.date.today().isoformat(),
                                 "author": self.full_name(user)})
            return {"successful": True}
        return None


def make_handler(store):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            prefix = "/index.php/api/Logic/"
            length = int(self.headers.get("Content-Length", 0))
            form = parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True)
            raw = form.get("json", [""])[0]
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                body = None
            reply = None
            if self.path.startswith(prefix) and isinstance(body, dict):
                with store.lock:
                    reply = store.handle(self.path[len(prefix):], body, self.headers.get("X-Auth-Token", ""))
            data = json.dumps(reply if reply is not None else {"successful": False, "message": "bad request"},
                              ensure_ascii=False).encode("utf-8")
            self.send_response(200 if reply is not None else 400)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            print("quiz server: " + fmt % args, flush=True)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "puzzles.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(store))
    print("quiz server on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
