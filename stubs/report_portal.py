#!/usr/bin/env python3
"""Stand-in for the report portal that ReportUploader posts to (the real portal can't be had here).

An HTTPS server on 127.0.0.1:443 with the self-signed certificate beside this file
(DNS:portal.reports.example). POST /android.test.results.php takes a form body whose report_json
must parse as JSON, keeps the report under the next id (1, 2, 3, ... for this process), prints one
line per report and answers {"resultsid": "<id>"}. A missing or broken report_json gets 400; any
other path or method gets 404. The JVM reaches it through stubs/hosts and the truststore.
"""
import json
import os
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
PATH = "/android.test.results.php"
reports = {}
lock = threading.Lock()


class Portal(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != PATH:
            return self.answer(404, {"error": "not found"})
        length = int(self.headers.get("Content-Length") or 0)
        fields = parse_qs(self.rfile.read(length).decode("utf-8"))
        try:
            report = json.loads(fields["report_json"][0])
        except (KeyError, ValueError):
            return self.answer(400, {"error": "report_json is missing or is not JSON"})
        with lock:
            result_id = len(reports) + 1
            reports[result_id] = report
        print(f"report {result_id}: model={report.get('model', '')} soc={report.get('soc', '')}",
              flush=True)
        self.answer(200, {"resultsid": str(result_id)})

    def not_found(self):
        self.answer(404, {"error": "not found"})

    do_GET = do_PUT = do_DELETE = do_PATCH = not_found

    def log_message(self, format, *args):
        pass


def main():
    server = ThreadingHTTPServer(("127.0.0.1", 443), Portal)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "portal-cert.pem"), os.path.join(HERE, "portal-key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("report portal stand-in listening on 127.0.0.1:443", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
