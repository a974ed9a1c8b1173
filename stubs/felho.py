#!/usr/bin/env python3
"""Stand-in for the vendor's cloud (licence and sign-in service) that the app reaches at globals.felhocim()
(setting `felhocim`, e.g. http://127.0.0.1:8089/). Registration is always refused: serialcheck answers
serialetteremid -1. The other calls the app makes are answered from the data file (JSON, rewritten after each
change): server time (app20/curtime.php), remote-wipe check and acknowledgement (ixsavan30/geptorles.php,
regtorles.php), VIP balance (pos30/vipegyenleg3.php) and VIP transactions (pos30/viptranzakcio3.php,
v30/viptranspay3.php, v30/viptransdata3.php).
Data: {"torlendo": [apikey, ...], "torolt": [...], "vip": {"<vipid>": {"egyenleg": 0, ...}}, "tranzakciok": [...]}
usage: python3 stubs/felho.py [port=8089] [datafile=./felho.json]"""
import json, os, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
fajl = sys.argv[2] if len(sys.argv) > 2 else "felho.json"
zar = threading.Lock()
adat = json.load(open(fajl, encoding="utf-8")) if os.path.exists(fajl) else {}
for k, v in (("torlendo", []), ("torolt", []), ("vip", {}), ("tranzakciok", [])):
    adat.setdefault(k, v)


def ment():
    with open(fajl, "w", encoding="utf-8") as f:
        json.dump(adat, f, ensure_ascii=False, indent=1)


def szam(s):
    try:
        return float(s)
    except ValueError:
        return 0.0


def valasz(utvonal, p):
    """Answers one call; None means an unknown call (404)."""
    if utvonal == "app20/curtime.php":
        return time.strftime("%Y-%m-%d %H:%M:%S")
    if utvonal == "v20/serialcheck.php":
        return json.dumps({"serialetteremid": -1})
    apikey = p.get("apikey", "")
    if utvonal == "ixsavan30/geptorles.php":
        if p.get("muvelet") == "terminal":
            if apikey in adat["torlendo"]:
                adat["torlendo"].remove(apikey)
                ment()
            return json.dumps({"torles": 0})
        return json.dumps({"torles": 1 if apikey in adat["torlendo"] else 0})
    if utvonal == "ixsavan30/regtorles.php":
        adat["torolt"].append(apikey)
        ment()
        return "1"
    if utvonal == "pos30/vipegyenleg3.php":
        v = adat["vip"].get(p.get("vipid", ""))
        return json.dumps(dict(v, vipid=int(p["vipid"])) if v is not None else {})
    if utvonal in ("pos30/viptranzakcio3.php", "v30/viptranspay3.php"):
        ugyfel = p.get("ugyfel_id", "")
        if ugyfel not in adat["vip"]:
            return "0"
        t = dict(p, tranzakcioid=p.get("ujtranzakcioid", p.get("tranzakcioid", "")), datum=time.strftime("%Y-%m-%d %H:%M:%S"))
        t.pop("apikey", None)
        adat["tranzakciok"].append(t)
        adat["vip"][ugyfel]["egyenleg"] = adat["vip"][ugyfel].get("egyenleg", 0) + szam(p.get("osszeg", "0"))
        ment()
        return "1"
    if utvonal == "v30/viptransdata3.php":
        for t in adat["tranzakciok"]:
            if t.get("tranzakcioid") == p.get("tranzakcioid"):
                return json.dumps({"tranzakcioid": t["tranzakcioid"], "asztalrendelesid": t.get("asztalrendeles_id", ""),
                                   "szamla_vegosszeg": t.get("osszeg", "0"), "datum": t["datum"],
                                   "termekgrid": {"termekek": t.get("termekek", [])}, "afabontas": t.get("afabontas", [])})
        return "-1"
    return None


class Kezelo(BaseHTTPRequestHandler):
    def kezel(self, p):
        with zar:
            v = valasz(self.path.split("?")[0].lstrip("/"), p)
        kod, v = (404, "") if v is None else (200, v)
        b = v.encode("cp1252", "replace")
        self.send_response(kod)
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        self.kezel({})

    def do_POST(self):
        n = int(self.headers.get("Content-Length", 0))
        q = parse_qs(self.rfile.read(n).decode("cp1252"), keep_blank_values=True)
        self.kezel({k: v[0] for k, v in q.items()})


if __name__ == "__main__":
    print("felho stand-in on 127.0.0.1:%d, data %s" % (port, fajl), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Kezelo).serve_forever()
