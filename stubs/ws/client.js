// Stand-in for an XML time-clock terminal or a status-overview client: a WebSocket client.
// Sends each file given (an XML message) in turn, prints every message it receives, and closes after the wait.
// Usage: node client.js <url> [--wait seconds] [message-file ...]
const WebSocket = require('ws');
const fs = require('fs');

const args = process.argv.slice(2);
const url = args.shift();
let wait = 5;
if (args[0] === '--wait') {
  args.shift();
  wait = Number(args.shift());
}
const ws = new WebSocket(url);
ws.on('open', async () => {
  for (const file of args) {
    ws.send(fs.readFileSync(file, 'utf8'));
    await new Promise((resolve) => setTimeout(resolve, 500));
  }
  setTimeout(() => ws.close(), wait * 1000);
});
ws.on('message', (data) => console.log('< ' + data.toString()));
ws.on('error', (err) => { console.error(err.message); process.exit(1); });
