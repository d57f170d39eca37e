"""Stand-in for the Evrilor bot platform and for the tunnel server, which can't be had here.

It keeps bots in memory, serves their git repositories over git's smart HTTP (through
`git http-backend`), and opens tunnels to this machine the way gsbot:run's TCPTunnel asks.

    python3 stubs/evrilor.py PORT TUNNEL_PORT APIKEY:USERID:DEVID [APIKEY:USERID:DEVID ...]

Then point the plugin at it:
    -Devrilor.api.url=http://localhost:PORT/api
    -Devrilor.git.url=http://__USERID:__APIKEY@localhost:PORT/git/__BOTKEY.git
    -Devrilor.tunnel.url=http://localhost:TUNNEL_PORT
"""
import base64, json, os, socket, subprocess, sys, tempfile, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

KEYS = {}  # API key -> (user id, dev id)
BOTS = {}  # bot name -> {"name", "uuid", "description", "callback", "apikey"}
ROOT = tempfile.mkdtemp(prefix='evrilor-git-')


def git(*args, cwd=None, input=None, env=None):
	return subprocess.run(('git',) + args, cwd=cwd, input=input, env=env, capture_output=True, check=True).stdout.strip()


def create_repo(botkey):
	repo = os.path.join(ROOT, botkey + '.git')
	if os.path.exists(repo):
		return
	git('init', '-q', '--bare', '--initial-branch=master', repo)
	git('config', 'http.receivepack', 'true', cwd=repo)
	blob = git('hash-object', '-w', '--stdin', cwd=repo, input=b'# Bot repository\n').decode()
	tree = git('mktree', cwd=repo, input=('100644 blob %s\tREADME.md\n' % blob).encode()).decode()
	env = dict(os.environ, GIT_AUTHOR_NAME='Evrilor', GIT_AUTHOR_EMAIL='bots@localhost',
			   GIT_COMMITTER_NAME='Evrilor', GIT_COMMITTER_EMAIL='bots@localhost')
	commit = git('commit-tree', tree, '-m', 'First commit', cwd=repo, env=env).decode()
	git('update-ref', 'refs/heads/master', commit, cwd=repo)


class Platform(BaseHTTPRequestHandler):
	def do_GET(self):
		self.route()

	def do_POST(self):
		self.route()

	def answer(self, status, body, headers=()):
		data = body if isinstance(body, bytes) else json.dumps(body).encode()
		self.send_response(status)
		for name, value in headers or [('Content-Type', 'application/json')]:
			self.send_header(name, value)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def route(self):
		data = self.rfile.read(int(self.headers.get('Content-Length') or 0))
		if self.path.startswith('/git/'):
			return self.git(data)
		parts = [unquote(p) for p in self.path.partition('?')[0].split('/')[2:]]
		form = {k: v[0] for k, v in parse_qs(data.decode()).items()}
		apikey = self.headers.get('apikey')
		if apikey not in KEYS:
			return self.answer(401, {'message': 'Invalid API key.'})
		userid, devid = KEYS[apikey]
		if parts[:1] == ['users']:
			parts = parts[2:] if parts[1] == userid else []
		name = parts[1] if len(parts) > 1 else None
		bot = next((b for b in BOTS.values() if b['apikey'] == apikey and name in (b['name'], b['uuid'])), None)
		if self.command == 'GET' and parts == ['user']:
			return self.answer(200, {'userid': userid})
		if self.command == 'POST' and parts == ['bots']:
			name = form.get('name')
			if name in BOTS:
				return self.answer(409, {'message': 'Bot Name is already in use.'})
			BOTS[name] = {'name': name, 'uuid': str(uuid.uuid4()), 'apikey': apikey,
						  'description': form.get('description'), 'callback': None}
			return self.answer(200, {'botkey': BOTS[name]['uuid']})
		if bot is None:
			return self.answer(404, {'message': 'Bot not found.'})
		if self.command == 'GET' and len(parts) == 2:
			return self.answer(200, {k: v for k, v in bot.items() if k != 'apikey'})
		if self.command == 'POST' and parts[2:] == ['git']:
			create_repo(bot['uuid'])
			return self.answer(200, {'message': 'Bot repository is ready.'})
		if self.command == 'GET' and parts[2:] == ['dev']:
			return self.answer(200, {'devid': devid})
		if self.command == 'POST' and parts[2:] == ['callback'] and form.get('devid') == devid:
			bot['callback'] = form.get('url')
			return self.answer(200, {'callback': bot['callback']})
		return self.answer(404, {'message': 'Not found.'})

	def git(self, data):
		auth = self.headers.get('Authorization', '')
		user, _, key = base64.b64decode(auth[6:]).decode().partition(':') if auth.startswith('Basic ') else ('', '', '')
		if KEYS.get(key, ('',))[0] != user or not user:
			return self.answer(401, {'message': 'Invalid credentials.'}, [('WWW-Authenticate', 'Basic realm="evrilor"')])
		path, _, query = self.path[4:].partition('?')
		env = dict(os.environ, GIT_PROJECT_ROOT=ROOT, GIT_HTTP_EXPORT_ALL='1', PATH_INFO=unquote(path),
				   QUERY_STRING=query, REQUEST_METHOD=self.command, REMOTE_USER=user, REMOTE_ADDR='127.0.0.1',
				   CONTENT_TYPE=self.headers.get('Content-Type', ''), CONTENT_LENGTH=str(len(data)),
				   HTTP_CONTENT_ENCODING=self.headers.get('Content-Encoding', ''),
				   GIT_PROTOCOL=self.headers.get('Git-Protocol', ''))
		out = subprocess.run(('git', 'http-backend'), input=data, env=env, capture_output=True).stdout
		head, _, body = out.partition(b'\r\n\r\n')
		headers = [line.split(': ', 1) for line in head.decode().split('\r\n') if ': ' in line]
		status = int(dict(headers).get('Status', '200')[:3])
		self.answer(status, body, [h for h in headers if h[0] != 'Status'])


def pipe(source, target):
	try:
		while True:
			data = source.recv(8192)
			if not data:
				break
			target.sendall(data)
	except OSError:
		pass
	for s in (source, target):
		try:
			s.shutdown(socket.SHUT_RDWR)
		except OSError:
			pass
		s.close()


def open_tunnel():
	"""Listens on a tunnel port, where TCPTunnel connects, and on a public port, whose each
	connection is piped through the latest socket that TCPTunnel connected."""
	tunnel, public = socket.create_server(('localhost', 0)), socket.create_server(('localhost', 0))
	latest, ready = [], threading.Condition()

	def accept_tunnel():
		while True:
			sock = tunnel.accept()[0]
			with ready:
				latest[:] = [sock]
				ready.notify_all()

	def accept_public():
		while True:
			client = public.accept()[0]
			with ready:
				ready.wait_for(lambda: latest, 30)
				sock = latest.pop() if latest else None
			if sock is None:
				client.close()
				continue
			threading.Thread(target=pipe, args=(client, sock), daemon=True).start()
			threading.Thread(target=pipe, args=(sock, client), daemon=True).start()

	threading.Thread(target=accept_tunnel, daemon=True).start()
	threading.Thread(target=accept_public, daemon=True).start()
	return {'url': 'http://localhost:%d' % public.getsockname()[1], 'port': tunnel.getsockname()[1]}


class Tunnel(BaseHTTPRequestHandler):
	def do_GET(self):
		if self.path != '/?new':
			return Platform.answer(self, 404, {'message': 'Not found.'})
		Platform.answer(self, 200, open_tunnel())


if __name__ == '__main__':
	for arg in sys.argv[3:]:
		apikey, userid, devid = arg.split(':')
		KEYS[apikey] = (userid, devid)
	threading.Thread(target=ThreadingHTTPServer(('localhost', int(sys.argv[2])), Tunnel).serve_forever, daemon=True).start()
	print('Evrilor stand-in on port %s, tunnel server on port %s' % (sys.argv[1], sys.argv[2]), flush=True)
	ThreadingHTTPServer(('localhost', int(sys.argv[1])), Platform).serve_forever()
