// Stand-in for the proxy server that relays the app and the terminals to this server.
// A WebSocket server on 127.0.0.1:<port> at /iclock/wss: answers "clientid:<id>" with "connected:",
// prints every message the server sends, and sends the server each line typed on standard input.
// Usage: node proxy.js [port]   (default 8765)
const { WebSocketServer } = require('ws');
const readline = require('readline');

const port = Number(process.argv[2] || 8765);
const wss = new WebSocketServer({ host: '127.0.0.1', port, path: '/iclock/wss' });
let client = null;

wss.on('connection', (ws) => {
  client = ws;
  console.log('* server connected');
  ws.on('message', (data) => {
    const text = data.toString();
    console.log('< ' + text);
    if (text.startsWith('clientid:')) {
      // answered after a moment, as over the network: the server adds its message handler once the socket is open
      setTimeout(() => ws.send('connected:'), 500);
    }
  });
  ws.on('close', () => console.log('* server disconnected'));
});
console.log(`* proxy stand-in on ws://127.0.0.1:${port}/iclock/wss`);

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (client && client.readyState === client.OPEN) {
    client.send(line);
  } else {
    console.log('* no server connected');
  }
});
