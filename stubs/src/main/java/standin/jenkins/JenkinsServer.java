// Stand-in for a Jenkins server: the remote API calls of interfaces/jenkins/JenkinsMgr (job list, build, buildWithParameters, lastBuild/consoleText) with basic auth, jobs and builds kept in memory.
package standin.jenkins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A Jenkins on 127.0.0.1 answering:
 * <ul>
 * <li>GET /api/json: the jobs with their last build and parameter names;</li>
 * <li>GET|POST /job/NAME/build?token=T&cause=C and /job/NAME/buildWithParameters?token=T&P=V: a
 * build that runs at once (its console lists the cause and parameters), 201 with no body;</li>
 * <li>GET /job/NAME/lastBuild/consoleText: the console of the last build.</li>
 * </ul>
 * A request without the user's basic auth gets 401, a wrong token 403, an unknown job 404, each
 * with a text body as Jenkins gives one. Run: java standin.jenkins.JenkinsServer PORT USER PASSWORD
 * JOB[:TOKEN[:PARAM,...]] ...
 */
public class JenkinsServer {

	static class Job {
		String name, token;
		List params = new ArrayList();
		List builds = new ArrayList();
	}

	private final HttpServer server;
	private final String auth;
	private final Map jobs = new LinkedHashMap();

	public JenkinsServer(int port, String user, String password) throws Exception {
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a job that a build triggers with the token; with parameter names it takes parameters. */
	public synchronized void addJob(String name, String token, String... params) {
		Job job = new Job();
		job.name = name;
		job.token = token;
		for (int i = 0; i < params.length; i++) job.params.add(params[i]);
		jobs.put(name, job);
	}

	private synchronized void handle(HttpExchange ex) throws java.io.IOException {
		try {
			if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jenkins\"");
				reply(ex, 401, "Invalid password/token for user");
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map query = query(ex.getRequestURI().getRawQuery());
			// Tree and depth are ignored here; Jenkins, given neither, lists only the name, url
			// and color of each job.
			if (path.equals("/api/json")) {
				reply(ex, 200, jobList().toString());
				return;
			}
			String[] p = path.split("/");
			Job job = p.length > 3 && "job".equals(p[1]) ? (Job) jobs.get(p[2]) : null;
			if (job == null) {
				reply(ex, 404, "Not Found");
			} else if (p.length == 4 && (p[3].equals("build") || p[3].equals("buildWithParameters"))) {
				if (!job.token.equals(query.get("token"))) {
					reply(ex, 403, "Invalid token for job " + job.name);
					return;
				}
				StringBuffer console = new StringBuffer("Started by remote host with note: " + query.get("cause") + "\n");
				for (int i = 0; i < job.params.size(); i++) {
					Object v = query.get(job.params.get(i));
					if (v != null) console.append(job.params.get(i)).append("=").append(v).append("\n");
				}
				console.append("Finished: SUCCESS\n");
				Map build = new LinkedHashMap();
				build.put("number", Integer.valueOf(job.builds.size() + 1));
				build.put("result", "SUCCESS");
				build.put("timestamp", Long.valueOf(System.currentTimeMillis()));
				build.put("estimatedDuration", Long.valueOf(0));
				build.put("console", console.toString());
				job.builds.add(build);
				// Builds run at once here, and the queue item id equals the build number. Jenkins
				// queues a build first, so its lastBuild can lag behind this 201.
				ex.getResponseHeaders().add("Location", getUrl() + "/queue/item/" + job.builds.size() + "/");
				reply(ex, 201, "");
			} else if (p.length == 5 && p[3].equals("lastBuild") && p[4].equals("consoleText") && !job.builds.isEmpty()) {
				reply(ex, 200, (String) ((Map) job.builds.get(job.builds.size() - 1)).get("console"));
			} else {
				reply(ex, 404, "Not Found");
			}
		} catch (Exception e) {
			reply(ex, 500, String.valueOf(e));
		}
	}

	private JSONObject jobList() {
		JSONArray list = new JSONArray();
		for (Object o : jobs.values()) {
			Job job = (Job) o;
			JSONObject j = new JSONObject();
			j.put("name", job.name);
			j.put("url", getUrl() + "/job/" + job.name + "/");
			j.put("buildable", Boolean.TRUE);
			j.put("inQueue", Boolean.FALSE);
			j.put("color", job.builds.isEmpty() ? "notbuilt" : "blue");
			j.put("nextBuildNumber", Integer.valueOf(job.builds.size() + 1));
			if (!job.builds.isEmpty()) {
				Map last = new LinkedHashMap((Map) job.builds.get(job.builds.size() - 1));
				last.remove("console");
				j.put("lastBuild", JSONObject.fromObject(last));
			}
			JSONArray defs = new JSONArray();
			for (int i = 0; i < job.params.size(); i++) {
				JSONObject d = new JSONObject();
				d.put("name", job.params.get(i));
				defs.add(d);
			}
			JSONArray props = new JSONArray();
			if (!defs.isEmpty()) {
				JSONObject prop = new JSONObject();
				prop.put("parameterDefinitions", defs);
				props.add(prop);
			}
			j.put("property", props);
			list.add(j);
		}
		JSONObject r = new JSONObject();
		r.put("jobs", list);
		return r;
	}

	private static Map query(String raw) throws Exception {
		Map m = new LinkedHashMap();
		if (raw == null) return m;
		String[] pairs = raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		JenkinsServer s = new JenkinsServer(Integer.parseInt(args[0]), args[1], args[2]);
		for (int i = 3; i < args.length; i++) {
			String[] j = args[i].split(":");
			s.addJob(j[0], j.length > 1 ? j[1] : "", j.length > 2 ? j[2].split(",") : new String[0]);
		}
		System.out.println("Jenkins stand-in on " + s.getUrl());
	}
}
