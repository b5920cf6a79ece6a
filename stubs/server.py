#!/usr/bin/env python3
"""Stand-in for the Telepath backend (http://api.example, test env http://staging.example) and its
update server, which can't be had here. It listens on 127.0.0.1:80 and does the real work on what
it receives, keeping it in memory: tokens from login.do, promoters, feedback (form or multipart,
with the files), sales records and log uploads, each with a new id. Device models, distributors
and the update info come from data/. Its own endpoints: POST /stub/reply (feedbackId, text) adds a
reply to a stored feedback; POST /stub/fail (path) makes the next request to that path fail with
500, as a broken server would; GET /stub/store returns all that it stored.

    python3 stubs/server.py [--port 80]
"""
import argparse
import base64
import email.parser
import email.policy
import hashlib
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
GUARDED = {'/tlp-api/promt/save.do', '/tlp-api/fb/save.do', '/tlp-api/sr/save.do',
           '/tlp-api/fb/replies.do'}

lock = threading.Lock()
store = {'tokens': {}, 'promoters': {}, 'feedback': [], 'sales': [], 'logs': [], 'replies': {}}
failing = set()
reply_version = [0]


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def rsa_decrypt(sign):
    """PKCS#1 v1.5 decryption of a Base64 RSA block with the key of data/rsa_key.json."""
    key = load('rsa_key.json')
    n, d = int(key['n'], 16), int(key['d'], 16)
    block = pow(int.from_bytes(base64.b64decode(sign), 'big'), d, n)
    raw = block.to_bytes((n.bit_length() + 7) // 8, 'big')
    if raw[:2] != b'\x00\x02' or b'\x00' not in raw[2:]:
        return None
    return raw[raw.index(b'\x00', 2) + 1:].decode('utf-8')


def parse_body(headers, body):
    """Form fields and uploaded files ({part name: {size, md5}}) of a form or multipart body."""
    ctype = headers.get('Content-Type', '')
    if ctype.startswith('multipart/form-data'):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
        fields, files = {}, {}
        for part in msg.iter_parts():
            name = part.get_param('name', header='content-disposition')
            payload = part.get_payload(decode=True) or b''
            if part.get_filename():
                files[name] = {'size': len(payload), 'md5': hashlib.md5(payload).hexdigest()}
            else:
                fields[name] = payload.decode('utf-8')
        return fields, files
    return {k: v[0] for k, v in parse_qs(body.decode('utf-8')).items()}, {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def answer(self, status, value=None, body=None, ctype='application/json; charset=UTF-8'):
        data = body if body is not None else json.dumps(value, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path in ('/tlp-api/model/list.do', '/tlp-api/distr/list.do'):
            self.answer(200, load('models.json' if 'model' in url.path else 'distributors.json'))
        elif url.path == '/tlp-api/apk/check.do':
            info = load('update.json')
            if int(query.get('versionCode', '0')) >= info['versionCode']:
                return self.answer(200, None)
            size = os.path.getsize(os.path.join(DATA, info['apk']))
            path = 'http://%s/tlp-api/apk/%s' % (self.headers.get('Host'), info['apk'])
            self.answer(200, {'displayVersion': info['displayVersion'],
                              'releaseNote': info['releaseNote'],
                              'models': [{'path': path, 'size': size}]})
        elif url.path == '/tlp-api/apk/' + load('update.json')['apk']:
            with open(os.path.join(DATA, os.path.basename(url.path)), 'rb') as f:
                self.answer(200, body=f.read(), ctype='application/vnd.android.package-archive')
        elif url.path == '/stub/store':
            with lock:
                self.answer(200, store)
        else:
            self.answer(404, 'not found')

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length', '0')))
        fields, files = parse_body(self.headers, body)
        with lock:
            if path in failing:
                failing.discard(path)
                return self.answer(500, 'server error')
            if path in GUARDED and self.headers.get('Authorization') not in store['tokens']:
                return self.answer(403, 'no permission')
            if path == '/tlp-api/login.do':
                if not fields.get('token'):
                    return self.answer(400, 'no account')
                token = secrets.token_hex(8)
                store['tokens'][token] = {'account': fields['token'], 'imei': fields.get('imei')}
                self.answer(200, token)
            elif path == '/tlp-api/promt/getByAcct.do':
                self.answer(200, store['promoters'].get(fields.get('accountId')))
            elif path == '/tlp-api/promt/save.do':
                old = store['promoters'].get(fields.get('account'))
                promoter = {'id': old['id'] if old else len(store['promoters']) + 1,
                            'account': fields.get('account'), 'telephone': fields.get('telephone'),
                            'name': fields.get('name'), 'dealer': fields.get('dealer'),
                            'gender': int(fields.get('gender', 0)),
                            'regionId': int(fields.get('region', 0))}
                store['promoters'][promoter['account']] = promoter
                self.answer(200, promoter['id'])
            elif path in ('/tlp-api/fb/save.do', '/tlp-api/sr/save.do', '/tlp-api/fb/savelog.do'):
                kind = {'fb/save.do': 'feedback', 'sr/save.do': 'sales',
                        'fb/savelog.do': 'logs'}[path[len('/tlp-api/'):]]
                item = dict(fields, id=len(store[kind]) + 1, files=files)
                if kind == 'logs':
                    item['signOk'] = rsa_decrypt(fields.get('sign', '')) == '%s_%s' % (
                        fields.get('uuid'), fields.get('imei', ''))
                store[kind].append(item)
                self.answer(200, item['id'])
            elif path == '/tlp-api/fb/replies.do':
                asked = dict(pair.split(':') for pair in fields.get('ids', '').split(',') if pair)
                result = []
                for fid, version in asked.items():
                    entry = store['replies'].get(fid)
                    if entry and entry['version'] > int(version):
                        result.append({'feedbackId': int(fid), 'version': entry['version'],
                                       'replies': entry['replies']})
                # nothing newer: an empty body, which the app reads as "no update"
                self.answer(200, body=json.dumps(result).encode() if result else b'')
            elif path == '/stub/fail':
                failing.add(fields['path'])
                self.answer(200, True)
            elif path == '/stub/reply':
                fid = fields['feedbackId']
                if not any(str(f['id']) == fid for f in store['feedback']):
                    return self.answer(404, 'no such feedback')
                reply_version[0] += 1
                entry = store['replies'].setdefault(fid, {'version': 0, 'replies': []})
                entry['version'] = reply_version[0]
                entry['replies'].append({'id': len(entry['replies']) + 1, 'text': fields['text'],
                                         'replyTime': int(time.time() * 1000)})
                self.answer(200, entry['version'])
            else:
                self.answer(404, 'not found')

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=80)
    port = parser.parse_args().port
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
