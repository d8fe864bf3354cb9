#!/usr/bin/env python3
"""Stand-in for the plug-in's server: answers POSTs from data.json, serves the files beside it,
prints each request. Run: python3 stubs/server.py [port]   (8765 by default, on 127.0.0.1)"""
import json, os, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        print('POST', self.path, body, flush=True)
        with open(os.path.join(HERE, 'data.json')) as f:
            answer = json.dumps(json.load(f).get(self.path.strip('/'), {'code': 404}))
        answer = answer.replace('{base}', 'http://127.0.0.1:%d' % PORT)
        self.reply(answer.replace('"{expires}"', str(int(time.time()) + 86400)).encode())

    def do_GET(self):
        path = os.path.join(HERE, os.path.basename(self.path))
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, 'rb') as f:
            self.reply(f.read())

    def reply(self, data):
        self.send_response(200)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
