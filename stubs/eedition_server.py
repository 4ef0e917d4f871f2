"""Stand-in for the e-edition service, reading DATA_DIR/<publication>/<yyyy-mm-dd>/<pages>.
python3 stubs/eedition_server.py DATA_DIR [PORT]   (8080 by default; 0 picks one, printed at start)"""
import json
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


def ls(*path):
    return sorted(os.listdir(os.path.join('.', *path)))


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip('/').split('/')
        if parts[0] == 'files':
            self.path = self.path[6:]
            return super().do_GET()
        if parts == ['publications']:
            return self.answer(200, [{'id': name, 'name': name} for name in ls()])
        if parts[0] != 'publications' or parts[2:] != ['editions'] or parts[1] not in ls():
            return self.answer(404, 'Unknown publication: ' + ''.join(parts[1:2]))
        self.answer(200, [{'date': date, 'pages': [{
            'id': '/'.join((parts[1], date, name)),
            'title': os.path.splitext(name)[0].replace('-', ' '),
            'byline': parts[1] + ', ' + date,
            'url': 'http://%s/files/%s/%s/%s' % (self.headers['Host'], parts[1], date, name),
        } for name in ls(parts[1], date)]} for date in reversed(ls(parts[1]))])

    def answer(self, status, body):
        self.send_response(status)
        self.end_headers()
        self.wfile.write((body if status == 404 else json.dumps(body)).encode())


os.chdir(sys.argv[1])
server = ThreadingHTTPServer(('localhost', int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Handler)
print('Serving on port', server.server_address[1], flush=True)
server.serve_forever()
