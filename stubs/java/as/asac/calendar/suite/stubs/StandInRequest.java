/**
 * Stand-in for Liferay Portal, the host that loads this module: one request to a portlet on a
 * page, with its render, resource or action request and response, its servlet request and what
 * the module writes back (output, head elements, the JSP it includes, a redirect).
 */
package as.asac.calendar.suite.stubs;

import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.theme.PortletDisplay;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.WindowState;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives the module proxy portlet and servlet requests and responses that share one map of
 * attributes and parameters, and records what the module writes instead of sending it anywhere.
 */
public class StandInRequest {

	public StandInRequest(
		ThemeDisplay themeDisplay, String portletId,
		PortletPreferences preferences) {

		this.themeDisplay = themeDisplay;
		this.portletId = portletId;
		this.preferences = preferences;

		attributes.put(StandInRequest.class.getName(), this);
		attributes.put(WebKeys.THEME_DISPLAY, themeDisplay);
		themeDisplay.setRequest(httpServletRequest());

		PortletDisplay portletDisplay = themeDisplay.getPortletDisplay();

		portletDisplay.setId(portletId);
		portletDisplay.setInstanceId(
			PortletIdCodec.decodeInstanceId(portletId));
	}

	public ActionRequest actionRequest() {
		return _portletRequest(ActionRequest.class);
	}

	public ActionResponse actionResponse() {
		return _portletResponse(ActionResponse.class);
	}

	public HttpServletRequest httpServletRequest() {
		if (_httpServletRequest == null) {
			// Remote address and host are fixed here, and getParameterMap hands out the live,
			// changeable map, where a servlet container reports the client's address and gives an
			// immutable map.
			_httpServletRequest = StandIn.proxy(
				HttpServletRequest.class,
				StandIn.answers(
					"getAttribute", (StandIn.Answer)args -> attributes.get(args[0]),
					"getParameter", (StandIn.Answer)args -> _parameter((String)args[0]),
					"getParameterValues",
					(StandIn.Answer)args -> parameters.get(args[0]),
					"getParameterMap", (StandIn.Answer)args -> parameters,
					"getParameterNames",
					(StandIn.Answer)args -> Collections.enumeration(
						parameters.keySet()),
					"getRemoteAddr", (StandIn.Answer)args -> "127.0.0.1",
					"getSession", (StandIn.Answer)args -> _httpSession(),
					"getRemoteHost", (StandIn.Answer)args -> "localhost",
					"removeAttribute",
					(StandIn.Answer)args -> attributes.remove(args[0]),
					"setAttribute",
					(StandIn.Answer)args -> attributes.put((String)args[0], args[1])));
		}

		return _httpServletRequest;
	}

	public String output() {
		return _writer.toString() + _outputStream.toString();
	}

	public StandInRequest parameter(String name, Object... values) {
		String[] strings = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			strings[i] = String.valueOf(values[i]);
		}

		parameters.put(name, strings);

		return this;
	}

	public RenderRequest renderRequest() {
		return _portletRequest(RenderRequest.class);
	}

	public RenderResponse renderResponse() {
		return _portletResponse(RenderResponse.class);
	}

	public ResourceRequest resourceRequest(String resourceID) {
		this.resourceID = resourceID;

		return _portletRequest(ResourceRequest.class);
	}

	public ResourceResponse resourceResponse() {
		return _portletResponse(ResourceResponse.class);
	}

	public final Map<String, Object> attributes = new HashMap<>();
	public final List<Object> headElements = new ArrayList<>();
	public String includedPath;
	public final Map<String, String[]> parameters = new LinkedHashMap<>();
	public final String portletId;
	public final PortletPreferences preferences;
	public String redirect;
	public String resourceID;
	public final ThemeDisplay themeDisplay;
	public String title;

	private HttpSession _httpSession() {
		if (_httpSession == null) {
			Map<String, Object> sessionAttributes = new HashMap<>();

			_httpSession = StandIn.proxy(
				HttpSession.class,
				StandIn.answers(
					"getAttribute",
					(StandIn.Answer)args -> sessionAttributes.get(args[0]),
					"removeAttribute",
					(StandIn.Answer)args -> sessionAttributes.remove(args[0]),
					"setAttribute",
					(StandIn.Answer)args -> sessionAttributes.put(
						(String)args[0], args[1])));
		}

		return _httpSession;
	}

	private String _namespace() {
		return "_" + portletId + "_";
	}

	private String _parameter(String name) {
		String[] values = parameters.get(name);

		if ((values == null) || (values.length == 0)) {
			return null;
		}

		return values[0];
	}

	private <T extends PortletRequest> T _portletRequest(Class<T> type) {
		// Portlet mode, window state and context path are fixed here (view, normal, one path)
		// whatever the request carries, unlike the portal, which reports the page's actual mode
		// and state.
		return StandIn.proxy(
			type,
			StandIn.answers(
				"getAttribute", (StandIn.Answer)args -> attributes.get(args[0]),
				"getContextPath", (StandIn.Answer)args -> "/calendar-suite-web",
				"getLocale", (StandIn.Answer)args -> themeDisplay.getLocale(),
				"getParameter", (StandIn.Answer)args -> _parameter((String)args[0]),
				"getParameterMap",
				(StandIn.Answer)args -> Collections.unmodifiableMap(parameters),
				"getParameterNames",
				(StandIn.Answer)args -> Collections.enumeration(parameters.keySet()),
				"getParameterValues",
				(StandIn.Answer)args -> parameters.get(args[0]),
				"getPlid", (StandIn.Answer)args -> themeDisplay.getPlid(),
				"getPortletMode", (StandIn.Answer)args -> PortletMode.VIEW,
				"getPortletName",
				(StandIn.Answer)args -> PortletIdCodec.decodePortletName(
					portletId),
				"getPreferences", (StandIn.Answer)args -> preferences,
				"getResourceID", (StandIn.Answer)args -> resourceID,
				"getWindowState", (StandIn.Answer)args -> WindowState.NORMAL,
				"removeAttribute",
				(StandIn.Answer)args -> attributes.remove(args[0]),
				"setAttribute",
				(StandIn.Answer)args -> attributes.put((String)args[0], args[1])),
			LiferayPortletRequest.class);
	}

	private <T extends PortletResponse> T _portletResponse(Class<T> type) {
		// Content type, content length and flushBuffer are ignored here, and isCommitted stays
		// false even after output is written; addProperty keeps only its second argument, whatever
		// key it came with.
		return StandIn.proxy(
			type,
			StandIn.answers(
				"addProperty/2",
				(StandIn.Answer)args -> headElements.add(args[1]),
				"createLiferayPortletURL",
				(StandIn.Answer)args -> StandInPortal.portletURL(
					themeDisplay.getLayout(), portletId, (String)args[0]),
				"createRenderURL",
				(StandIn.Answer)args -> _renderURL(),
				"flushBuffer", (StandIn.Answer)args -> null,
				"getNamespace", (StandIn.Answer)args -> _namespace(),
				"getPortletOutputStream", (StandIn.Answer)args -> _outputStream,
				"getWriter", (StandIn.Answer)args -> _printWriter,
				"isCommitted", (StandIn.Answer)args -> false,
				"sendRedirect",
				(StandIn.Answer)args -> redirect = (String)args[0],
				"setContentLength", (StandIn.Answer)args -> null,
				"setContentType", (StandIn.Answer)args -> null,
				"setTitle", (StandIn.Answer)args -> title = (String)args[0]),
			LiferayPortletResponse.class);
	}

	private LiferayPortletURL _renderURL() {
		return StandInPortal.portletURL(
			themeDisplay.getLayout(), portletId, PortletRequest.RENDER_PHASE);
	}

	private HttpServletRequest _httpServletRequest;
	private HttpSession _httpSession;
	private final ByteArrayOutputStream _outputStream =
		new ByteArrayOutputStream();
	private final StringWriter _writer = new StringWriter();
	private final PrintWriter _printWriter = new PrintWriter(_writer, true);

}
