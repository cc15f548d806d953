#!/usr/bin/env python3
"""Send commands to the Equinox console listening on 127.0.0.1:<port> and print its answers.
usage: console.py <port> <command>...   (exit 2 if the console does not answer)"""
import socket, sys, time
IAC = 255

def strip_telnet(b):
    out = bytearray(); i = 0
    while i < len(b):
        if b[i] == IAC and i + 1 < len(b):
            i += 3 if b[i + 1] in (251, 252, 253, 254) else 2
            continue
        out.append(b[i]); i += 1
    return out.decode('utf-8', 'replace')

def read_until_prompt(s, limit=20.0):
    buf = bytearray(); end = time.time() + limit
    while time.time() < end and not strip_telnet(buf).rstrip().endswith('g!'):
        try:
            d = s.recv(65536)
            if not d: break
            buf += d
        except socket.timeout:
            pass
    return buf

port = int(sys.argv[1])
try:
    s = socket.create_connection(('127.0.0.1', port), timeout=5)
except OSError:
    sys.exit(2)
s.settimeout(0.3)
# telnet options: the console starts its shell once it knows the terminal type
time.sleep(0.5)
s.sendall(bytes([IAC, 253, 1, IAC, 253, 3, IAC, 252, 31, IAC, 251, 24]))
time.sleep(0.5)
s.sendall(bytes([IAC, 250, 24, 0]) + b'VT100' + bytes([IAC, 240]))
if not strip_telnet(read_until_prompt(s)).rstrip().endswith('g!'):
    sys.exit(2)
for cmd in sys.argv[2:]:
    s.sendall(cmd.encode() + b'\r\n')
    print(strip_telnet(read_until_prompt(s, 60)).replace('\r', ''))
s.sendall(b'disconnect\r\n')
time.sleep(0.3)
s.sendall(b'y\r\n')
s.close()
