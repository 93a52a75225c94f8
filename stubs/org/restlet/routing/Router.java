// Replacement for Restlet (not served): hands a call to the Restlet whose URI template matches the
// whole path, and puts the template's variables into the request attributes.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router extends Restlet {

	private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");

	private final Map<Pattern, Restlet> routes = new LinkedHashMap<Pattern, Restlet>();
	private final Map<Pattern, List<String>> variables = new LinkedHashMap<Pattern, List<String>>();

	public Router(Context context) {
		super(context);
	}

	/**
	 * This returns nothing in this stub, where Restlet's Router returns the route that attach
	 * creates.
	 */
	public void attach(String uriTemplate, Restlet target) {
		StringBuilder regex = new StringBuilder();
		List<String> names = new ArrayList<String>();
		Matcher m = VARIABLE.matcher(uriTemplate);
		int last = 0;
		while (m.find()) {
			regex.append(Pattern.quote(uriTemplate.substring(last, m.start()))).append("([^/]+)");
			names.add(m.group(1));
			last = m.end();
		}
		regex.append(Pattern.quote(uriTemplate.substring(last)));
		Pattern pattern = Pattern.compile(regex.toString());
		routes.put(pattern, target);
		variables.put(pattern, names);
	}

	@Override
	public void handle(Request request, Response response) {
		for (Map.Entry<Pattern, Restlet> route : routes.entrySet()) {
			Matcher m = route.getKey().matcher(request.getPath());
			if (m.matches()) {
				List<String> names = variables.get(route.getKey());
				for (int i = 0; i < names.size(); i++) {
					request.getAttributes().put(names.get(i), m.group(i + 1));
				}
				route.getValue().handle(request, response);
				return;
			}
		}
		response.setStatus(404);
	}
}
