#!/usr/bin/env python3
"""Stand-in for the app's sound server, which can't be had here.

A small static HTTP server over stubs/sounds (short placeholder tones), on 127.0.0.1 and the
port of the app's sound_server_url setting (src/main/res/values/strings.xml).
The files are served under the setting's path, e.g. /sounds/sound1.wav.
Run from the project's root: python3 stubs/sound_server.py
"""
import functools
import http.server
import os
import re
import urllib.parse

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
with open(os.path.join(ROOT, "src/main/res/values/strings.xml"), encoding="utf-8") as f:
    url = urllib.parse.urlparse(re.search(r'name="sound_server_url"[^>]*>([^<]+)<', f.read()).group(1))

# The setting's path ends in /sounds/, the folder this server serves from stubs/.
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=os.path.join(ROOT, "stubs"))
server = http.server.ThreadingHTTPServer(("127.0.0.1", url.port), handler)
print("Serving %s on %s" % (os.path.join(ROOT, "stubs", "sounds"), url.geturl()), flush=True)
server.serve_forever()
