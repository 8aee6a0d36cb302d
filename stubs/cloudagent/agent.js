// Stand-in for the cloud agent process, which can't be had here. It serves the JSON protocol of
// JSONInterface over WebSockets on loopback, prints {"port":N} as its only line of output, and
// exits when its stdin closes.
'use strict';
const fs = require('fs');
const { WebSocketServer } = require('ws');

/**
 * Starts a WebSocket server on a free loopback port. Each request {"command","id","data"} is
 * answered by commands[command](...data) as {"response":id,"data":{..}}, or {"error":id,...} when
 * it throws. Resolves with the server once it listens.
 */
function serve(commands) {
    const server = new WebSocketServer({ host: '127.0.0.1', port: 0 });
    server.on('connection', socket => socket.on('message', async raw => {
        const { command, id, data } = JSON.parse(raw);
        let reply;
        try {
            if (!commands.hasOwnProperty(command)) throw new Error('Unknown command: ' + command);
            reply = { response: id, data: (await commands[command](...data)) || {} };
        } catch (e) {
            reply = { error: id, data: { message: e.message } };
        }
        socket.send(JSON.stringify(reply));
    }));
    return new Promise(resolve => server.on('listening', () => resolve(server)));
}

/** Module servers by name, each started at its first createSubModule. */
const subModules = {};
const started = {};
const webSocketPorts = {};
const config = {};
const modulesByPath = {};

serve({
    createSubModule(name) {
        if (webSocketPorts.hasOwnProperty(name)) return { port: webSocketPorts[name] };
        if (!subModules.hasOwnProperty(name)) throw new Error('Unknown module: ' + name);
        started[name] = started[name] || serve(subModules[name]);
        return started[name].then(server => ({ port: server.address().port }));
    },
    registerModuleWebSocket(name, port) {
        webSocketPorts[name] = port;
    },
    addConfigProperty(name, value) {
        config[name] = value;
    },
    registerModuleByPath(path, args) {
        if (!fs.existsSync(path)) throw new Error('Module not found: ' + path);
        modulesByPath[path] = args || {};
    },
}).then(server => console.log(JSON.stringify({ port: server.address().port })));

process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
