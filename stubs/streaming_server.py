#!/usr/bin/env python3
"""Stand-in for the streaming server that the app's remote and live tracks name (the real one is not
part of this project). Serves on localhost:8469 (or the port given as argument):
  /remote.wav  a short silent WAV file with title, artist, album and year tags
  /live.m3u    the playlist file of the live stream
  /live        an endless silent WAV stream (8 kHz, 8 bit, mono: 64 kbps)
  /7.html      the SHOUTcast status page, counted from its own /live connections
"""
import http.server
import struct
import sys
import threading
import time

RATE = 8000
lock = threading.Lock()
listeners = {'current': 0, 'peak': 0, 'unique': set()}


def chunk(name, data):
    return name + struct.pack('<I', len(data)) + data + (b'\0' if len(data) % 2 else b'')


def wav(frames, tags=None, size=None):
    fmt = chunk(b'fmt ', struct.pack('<HHIIHH', 1, 1, RATE, RATE, 1, 8))
    info = b''
    if tags:
        info = chunk(b'LIST', b'INFO' + b''.join(chunk(k, v.encode() + b'\0') for k, v in tags.items()))
    data_size = size if size is not None else len(frames)
    body = fmt + b'data' + struct.pack('<I', data_size) + frames + info
    return b'RIFF' + struct.pack('<I', min(4 + len(body), 0xFFFFFFFF)) + b'WAVE' + body


REMOTE = wav(b'\x80' * RATE * 5, {b'INAM': 'Remote Song', b'IART': 'Stub Artist', b'IPRD': 'Stub Album', b'ICRD': '2024'})


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        port = self.server.server_address[1]
        if self.path == '/remote.wav':
            self.send(REMOTE, 'audio/x-wav')
        elif self.path == '/live.m3u':
            self.send(f'#EXTM3U\n#EXTINF:-1,Akhil Live\nhttp://localhost:{port}/live\n'.encode(), 'audio/x-mpegurl')
        elif self.path == '/7.html':
            with lock:
                values = [listeners['current'], 1, listeners['peak'], 32, len(listeners['unique']), RATE * 8 // 1000]
            body = ','.join(map(str, values)) + ',Silence on Akhil Live'
            self.send(f'<html><body>{body}</body></html>'.encode(), 'text/html')
        elif self.path == '/live':
            self.stream()
        else:
            self.send_error(404)

    def stream(self):
        self.send_response(200)
        self.send_header('Content-Type', 'audio/x-wav')
        self.end_headers()
        with lock:
            listeners['current'] += 1
            listeners['peak'] = max(listeners['peak'], listeners['current'])
            listeners['unique'].add(self.client_address[0])
        try:
            self.wfile.write(wav(b'', size=0xFFFFFFFF - 36))
            while True:
                self.wfile.write(b'\x80' * (RATE // 4))
                time.sleep(0.25)
        except OSError:
            pass
        finally:
            with lock:
                listeners['current'] -= 1


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8469
    server = http.server.ThreadingHTTPServer(('localhost', port), Handler)
    print(f'streaming server stand-in on http://localhost:{port}/', flush=True)
    server.serve_forever()
