/*
 * STAND-IN for the native mihomo routing core (no registry here serves it), compiled into the app.
 * It ignores the TUN. From the YAML it is given it runs the mixed port as a plain HTTP proxy
 * (CONNECT and absolute-URI requests) that forwards directly and records each connection with the
 * first rule matching its host (DOMAIN-SUFFIX, DOMAIN-KEYWORD, IP-CIDR, MATCH), and serves on
 * 127.0.0.1 GET /connections, GET /proxies/{name}/delay (TCP connect time to the proxy servers
 * the YAML names) and PUT /configs {"path"} (reload).
 */
package mihomo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object Core {
    private class Server(val host: String, val port: Int)

    private class Conf(
        val mixedPort: Int,
        val controller: InetSocketAddress,
        val mode: String,
        val proxies: Map<String, Server>,
        val groups: Map<String, List<String>>,
        val rules: List<List<String>>,
    )

    private class Conn(val id: Long, val host: String, val port: Int, val rule: String, val payload: String, val chain: String)

    @Volatile private var conf: Conf? = null
    private var api: HttpServer? = null
    private var mixed: ServerSocket? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val conns = ConcurrentLinkedDeque<Conn>()
    private val upTotal = AtomicLong()
    private val downTotal = AtomicLong()
    private val ids = AtomicLong()

    @Synchronized
    fun start(configPath: String, tunFd: Int) {
        stop()
        val c = parse(File(configPath).readText())
        conf = c
        val listener = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress("127.0.0.1", c.mixedPort))
        }
        mixed = listener
        thread(isDaemon = true, name = "mihomo-mixed") {
            while (!listener.isClosed) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { proxy(client) }
            }
        }
        api = HttpServer.create(c.controller, 0).apply {
            createContext("/") { ex ->
                runCatching { controller(ex) }
                ex.close()
            }
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        api?.stop(0)
        api = null
        mixed?.close()
        mixed = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        conns.clear()
        upTotal.set(0)
        downTotal.set(0)
    }

    private fun controller(ex: HttpExchange) {
        val path = ex.requestURI.path
        // Only connections, delay and configs are served. Every other path answers 404 here, while
        // mihomo's controller has many more endpoints.
        val (status, body) = when {
            ex.requestMethod == "GET" && path == "/connections" -> 200 to JSONObject()
                .put("uploadTotal", upTotal.get())
                .put("downloadTotal", downTotal.get())
                .put("connections", JSONArray(conns.map { it.json() }))
            ex.requestMethod == "GET" && path.startsWith("/proxies/") && path.endsWith("/delay") -> {
                val timeout = Regex("timeout=(\\d+)").find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toInt() ?: 5000
                delay(path.removePrefix("/proxies/").removeSuffix("/delay"), timeout)
            }
            ex.requestMethod == "PUT" && path == "/configs" -> {
                val file = JSONObject(ex.requestBody.bufferedReader().readText()).getString("path")
                conf = parse(File(file).readText())
                204 to null
            }
            else -> 404 to JSONObject().put("message", "not found")
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun Conn.json() = JSONObject()
        .put("id", id.toString())
        .put("metadata", JSONObject().put("host", host).put("destinationPort", port.toString()))
        .put("chains", JSONArray().put(chain))
        .put("rule", rule)
        .put("rulePayload", payload)

    /**
     * Delay here is the time of a bare TCP connect to the first reachable proxy of the group.
     * Mihomo instead times a request to a test URL made through that proxy.
     */
    private fun delay(name: String, timeout: Int): Pair<Int, JSONObject> {
        val c = conf ?: return 503 to JSONObject().put("message", "not running")
        for (member in c.groups[name] ?: listOf(name)) {
            val server = c.proxies[member] ?: continue
            val t0 = System.nanoTime()
            val ok = runCatching { Socket().use { it.connect(InetSocketAddress(server.host, server.port), timeout) } }.isSuccess
            val ms = ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
            if (ok) return 200 to JSONObject().put("delay", ms)
        }
        return 504 to JSONObject().put("message", "Timeout")
    }

    /** Rule type, payload and target of the first rule that matches [host]; mode global sends all to PROXY. */
    private fun match(host: String): Triple<String, String, String> {
        val c = conf ?: return Triple("Match", "", "DIRECT")
        if (c.mode == "global") return Triple("Match", "", "PROXY")
        for (r in c.rules) {
            val hit = when (r[0]) {
                "DOMAIN-SUFFIX" -> host == r[1] || host.endsWith("." + r[1])
                "DOMAIN-KEYWORD" -> host.contains(r[1])
                "IP-CIDR" -> inCidr(host, r[1])
                "MATCH" -> true
                else -> false
            }
            if (hit) return if (r[0] == "MATCH") Triple("Match", "", r[1]) else Triple(r[0], r[1], r[2])
        }
        return Triple("Match", "", "DIRECT")
    }

    private fun ipv4(s: String): Long? {
        val parts = s.split('.')
        if (parts.size != 4) return null
        return parts.fold(0L) { acc, p -> acc * 256 + (p.toIntOrNull()?.takeIf { it in 0..255 } ?: return null) }
    }

    private fun inCidr(host: String, cidr: String): Boolean {
        val ip = ipv4(host) ?: return false
        val net = ipv4(cidr.substringBefore('/')) ?: return false
        val bits = cidr.substringAfter('/', "32").toIntOrNull() ?: return false
        val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        return ip and mask == net and mask
    }

    /**
     * Only HTTP proxy requests are handled on the mixed port. Mihomo's mixed port also accepts
     * SOCKS, which this handler does not speak.
     */
    private fun proxy(client: Socket) {
        sockets += client
        var upstream: Socket? = null
        try {
            val head = readHead(client.getInputStream()) ?: return
            val lines = head.split("\r\n")
            val (method, target) = lines[0].split(" ")
            val tunnel = method == "CONNECT"
            val uri = if (tunnel) URI("//$target") else URI(target)
            val port = if (uri.port > 0) uri.port else 80
            val (rule, payload, chain) = match(uri.host)
            conns.addFirst(Conn(ids.incrementAndGet(), uri.host, port, rule, payload, chain))
            while (conns.size > 200) conns.pollLast()
            // Every connection goes straight to its target whatever chain was matched. Mihomo
            // would send PROXY traffic through the configured proxy server.
            upstream = Socket().apply { connect(InetSocketAddress(uri.host, port), 10_000) }
            sockets += upstream
            if (tunnel) {
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            } else {
                val path = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val headers = lines.drop(1).filterNot { it.startsWith("Proxy-", true) || it.startsWith("Connection:", true) }
                val request = "$method $path HTTP/1.1\r\n" + headers.joinToString("") { "$it\r\n" } + "Connection: close\r\n\r\n"
                upstream.getOutputStream().write(request.toByteArray())
                upTotal.addAndGet(request.length.toLong())
            }
            val up = thread(isDaemon = true) {
                pipe(client.getInputStream(), upstream.getOutputStream(), upTotal)
                runCatching { upstream.shutdownOutput() }
            }
            pipe(upstream.getInputStream(), client.getOutputStream(), downTotal)
            runCatching { client.shutdownOutput() }
            up.join(30_000)
        } catch (_: Exception) {
        } finally {
            listOfNotNull(client, upstream).forEach { runCatching { it.close() }; sockets -= it }
        }
    }

    private fun readHead(input: InputStream): String? {
        val out = StringBuilder()
        while (!out.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || out.length > 65_536) return null
            out.append(b.toChar())
        }
        return out.removeSuffix("\r\n\r\n").toString()
    }

    private fun pipe(from: InputStream, to: OutputStream, total: AtomicLong) {
        val buf = ByteArray(16_384)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                total.addAndGet(n.toLong())
            }
        }
    }

    /** Reads the subset of the YAML that MihomoConfigBuilder writes. */
    private fun parse(yaml: String): Conf {
        val top = HashMap<String, String>()
        val proxies = LinkedHashMap<String, Server>()
        val groups = LinkedHashMap<String, MutableList<String>>()
        val rules = ArrayList<List<String>>()
        var section = ""
        var name = ""
        var host = ""
        for (raw in yaml.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val value = line.substringAfter(':', "").trim().trim('"')
            when {
                !raw.startsWith(" ") -> {
                    section = line.substringBefore(':')
                    top[section] = value
                }
                section == "rules" && line.startsWith("- ") -> rules += line.removePrefix("- ").split(',')
                line.startsWith("- name:") -> {
                    name = value
                    if (section == "proxy-groups") groups[name] = mutableListOf()
                }
                section == "proxies" && line.startsWith("server:") -> host = value
                section == "proxies" && line.startsWith("port:") -> proxies[name] = Server(host, value.toInt())
                section == "proxy-groups" && line.startsWith("- ") -> groups[name]?.add(line.removePrefix("- ").trim('"'))
            }
        }
        val controller = top.getValue("external-controller")
        return Conf(
            top.getValue("mixed-port").toInt(),
            InetSocketAddress(controller.substringBefore(':'), controller.substringAfter(':').toInt()),
            top["mode"] ?: "rule",
            proxies,
            groups,
            rules,
        )
    }
}
