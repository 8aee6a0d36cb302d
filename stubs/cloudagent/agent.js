// Stand-in for the cloud agent process, which can't be had here. It serves the JSON protocol of
// JSONInterface over WebSockets on loopback, prints {"port":N} as its only line of output, logs
// each request to stderr, and exits when its stdin closes.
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
        fs.writeSync(2, 'request: ' + raw + '\n');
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

/** Sends an event to every client of a module's server. */
function broadcast(server, event, data) {
    for (const client of server.clients) client.send(JSON.stringify({ event, data }));
}

/** The servers of the modules, each started at its first createSubModule. */
const started = {};
const data = new Map();
const probesFile = process.env.CLOUDAGENT_PROBES_FILE || __dirname + '/probes.json';
const readProbes = () => JSON.parse(fs.readFileSync(probesFile, 'utf8'));

const subModules = {
    EventBroker: {
        fireEvent(name, value) {
            return started.EventBroker.then(server => broadcast(server, name, { data: value }));
        },
        registerData(name, value) {
            data.set(name, value);
        },
        fetchData(name) {
            if (!data.has(name)) throw new Error('No data registered under: ' + name);
            return { data: data.get(name) };
        },
    },
    DeviceDetector: {
        detectDebugProbes: readProbes,
        identifyProbe(id, logPath) {
            const probe = readProbes().probes.find(p => p.id === id);
            if (!probe) throw new Error('Unknown probe: ' + id);
            if (logPath) fs.appendFileSync(logPath, `Identified probe ${id}: ${probe.connectionXml}\n`);
        },
    },
};

/** The probe ids in the file now, or null while it can't be read. */
function probeIds() {
    try {
        return readProbes().probes.map(p => p.id);
    } catch (e) {
        return null;
    }
}

// Probes that appear in the file are attached, and those that go are detached.
let knownIds = probeIds() || [];
fs.watchFile(probesFile, { interval: 100 }, () => {
    const ids = probeIds();
    if (!ids) return;
    const attached = ids.filter(id => !knownIds.includes(id));
    const detached = knownIds.filter(id => !ids.includes(id));
    knownIds = ids;
    if (started.DeviceDetector) started.DeviceDetector.then(server => {
        attached.forEach(id => broadcast(server, 'attach', { id }));
        detached.forEach(id => broadcast(server, 'detach', { id }));
    });
});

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
