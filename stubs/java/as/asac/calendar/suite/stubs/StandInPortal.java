/**
 * Stand-in for Liferay Portal, the host that loads this module: the portal's framework services
 * (Portal, URLs, preferences, language, properties, dynamic queries, JSON, the data source, the
 * OSGi registry) and its part in starting components, as Declarative Services does.
 */
package as.asac.calendar.suite.stubs;

import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.dispatch.model.DispatchLog;
import com.liferay.dispatch.model.DispatchTrigger;
import com.liferay.dispatch.service.DispatchLogLocalService;
import com.liferay.dispatch.service.DispatchLogLocalServiceWrapper;
import com.liferay.dispatch.service.DispatchTriggerLocalService;
import com.liferay.dispatch.service.DispatchTriggerLocalServiceWrapper;
import com.liferay.dispatch.executor.DispatchTaskStatus;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.exportimport.kernel.staging.permission.StagingPermission;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.util.LocalizationImpl;
import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.cluster.ClusterExecutor;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.TriggerFactory;
import com.liferay.portal.kernel.search.AddSearchKeywordsQueryContributor;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.ExpandoQueryContributor;
import com.liferay.portal.kernel.search.IndexSearcherHelper;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.search.PostProcessSearchQueryContributor;
import com.liferay.portal.kernel.search.PreFilterContributor;
import com.liferay.portal.kernel.search.Query;
import com.liferay.portal.kernel.search.RelatedEntryIndexerRegistry;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.search.generic.MatchQuery;
import com.liferay.portal.kernel.search.hits.HitsProcessorRegistry;
import com.liferay.portal.kernel.search.query.FieldQueryFactory;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.HtmlParser;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.net.URLEncoder;

import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.WindowState;

import javax.servlet.http.HttpServletRequest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.h2.jdbcx.JdbcDataSource;

import org.jsoup.Jsoup;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the portal around the module. start() registers the services in the OSGi registry and
 * fills the static utilities. After that, activate() builds a component whose references are taken
 * from that registry, and themeDisplay(), portletConfig() and portletURL() give the request
 * objects. Several of the services answer with fixed values or ignore their arguments where the
 * portal's would not; the comments below name each such case.
 */
public class StandInPortal {

	/**
	 * Creates the component as the portal does: its class loaded as part of a bundle when it
	 * needs one, and each reference that its component description names set from the
	 * registry.
	 */
	public static <T> T activate(Class<?> componentClass, Class<T> serviceType)
		throws Exception {

		Class<?> loadedClass = _bundleClassLoader.loadClass(
			componentClass.getName());
		// Unlike Declarative Services, only the references are set, straight into their fields. An
		// activate method named in the component description is never called, and a reference's
		// cardinality and policy are not read.
		Object component = loadedClass.getConstructor(
		).newInstance();

		NodeList nodeList = _componentElements(componentClass, "reference");

		BundleContext bundleContext = SystemBundleUtil.getBundleContext();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element)nodeList.item(i);

			Field field = loadedClass.getDeclaredField(
				element.getAttribute("field"));

			field.setAccessible(true);
			field.set(
				component,
				bundleContext.getService(
					bundleContext.getServiceReference(
						element.getAttribute("interface"))));
		}

		return serviceType.cast(component);
	}

	/**
	 * The criteria added to a dynamic query of dynamicQuery(), which its list() hands back for
	 * the service to evaluate over the models.
	 */
	@SuppressWarnings("unchecked")
	public static List<Criterion> criteria(DynamicQuery dynamicQuery) {
		// Unlike a portal dynamic query, list() runs no query. It returns the criteria that were
		// added, each of which is a Predicate over a model's columns built by _criterion.
		return (List<Criterion>)dynamicQuery.list();
	}

	public static DynamicQuery dynamicQuery() {
		List<Criterion> criteria = new ArrayList<>();

		return StandIn.proxy(
			DynamicQuery.class,
			StandIn.answers(
				"add",
				(StandIn.Answer)args -> {
					criteria.add((Criterion)args[0]);

					return null;
				},
				"list/0", (StandIn.Answer)args -> criteria));
	}

	public static PermissionChecker permissionChecker(
		User user, boolean groupAdmin, String... actionIds) {

		Map<Object, Object> permissionChecksMap = new HashMap<>();

		// hasPermission ignores the resource and its stored permissions, unlike the portal's
		// checker. A group admin is granted every action, and anyone else is granted exactly the
		// action ids passed here.
		return StandIn.proxy(
			PermissionChecker.class,
			StandIn.answers(
				"getPermissionChecksMap",
				(StandIn.Answer)args -> permissionChecksMap,
				"getCompanyId", (StandIn.Answer)args -> user.getCompanyId(),
				"getUser", (StandIn.Answer)args -> user,
				"getUserId", (StandIn.Answer)args -> user.getUserId(),
				"hasPermission/4",
				(StandIn.Answer)args -> groupAdmin || Set.of(
					actionIds
				).contains(
					args[3]
				),
				"isGroupAdmin", (StandIn.Answer)args -> groupAdmin,
				"isSignedIn", (StandIn.Answer)args -> !user.isGuestUser()));
	}

	/**
	 * The portlet's configuration from the init parameters of its component description. Its
	 * context's request dispatcher records the JSP that a render includes, since JSPs cannot
	 * render without the portal.
	 */
	public static PortletConfig portletConfig(Class<?> portletClass)
		throws Exception {

		Map<String, String> properties = new LinkedHashMap<>();

		NodeList nodeList = _componentElements(portletClass, "property");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element)nodeList.item(i);

			properties.put(
				element.getAttribute("name"), element.getAttribute("value"));
		}

		PortletContext portletContext = StandIn.proxy(
			PortletContext.class,
			StandIn.answers(
				"getAttribute", (StandIn.Answer)args -> null,
				"getPortletContextName",
				(StandIn.Answer)args -> "calendar-suite-web",
				"getRequestDispatcher",
				(StandIn.Answer)args -> StandIn.proxy(
					PortletRequestDispatcher.class,
					StandIn.answers(
						"include",
						(StandIn.Answer)includeArgs -> {
							_standInRequest(
								(PortletRequest)includeArgs[0]
							).includedPath = (String)args[0];

							return null;
						})),
				"getResourcePaths",
				(StandIn.Answer)args -> _resourcePaths(
					portletClass, (String)args[0])));

		return StandIn.proxy(
			LiferayPortletConfig.class,
			StandIn.answers(
				"getInitParameter",
				(StandIn.Answer)args -> properties.get(
					"javax.portlet.init-param." + args[0]),
				"getPortletContext", (StandIn.Answer)args -> portletContext,
				"getResourceBundle",
				(StandIn.Answer)args -> _portletResourceBundle(
					properties.get("javax.portlet.name"), (Locale)args[0]),
				"getPortletId",
				(StandIn.Answer)args -> properties.get("javax.portlet.name"),
				"getPortletName",
				(StandIn.Answer)args -> properties.get(
					"javax.portlet.name")));
	}

	public static LiferayPortletURL portletURL(
		Layout layout, String portletId, String lifecycle) {

		Map<String, String[]> parameters = new LinkedHashMap<>();
		String[] portletIds = {portletId};

		// setPortletMode and setWindowState are ignored, so the mode always reads VIEW and the
		// state NORMAL, whereas a portal URL keeps what was set.
		return StandIn.proxy(
			LiferayPortletURL.class,
			StandIn.answers(
				"getLifecycle", (StandIn.Answer)args -> lifecycle,
				"getParameterMap", (StandIn.Answer)args -> parameters,
				"getPortletId", (StandIn.Answer)args -> portletIds[0],
				"getPortletMode", (StandIn.Answer)args -> PortletMode.VIEW,
				"getWindowState", (StandIn.Answer)args -> WindowState.NORMAL,
				"setParameter/2",
				(StandIn.Answer)args -> parameters.put(
					(String)args[0],
					(args[1] instanceof String[]) ? (String[])args[1] :
						new String[] {(String)args[1]}),
				"setParameters",
				(StandIn.Answer)args -> {
					parameters.clear();
					parameters.putAll((Map<String, String[]>)args[0]);

					return null;
				},
				"setPortletId",
				(StandIn.Answer)args -> portletIds[0] = (String)args[0],
				"setPortletMode", (StandIn.Answer)args -> null,
				"setWindowState", (StandIn.Answer)args -> null,
				"toString",
				(StandIn.Answer)args -> {
					StringBuilder sb = new StringBuilder(_layoutURL(layout));

					sb.append("?p_p_id=");
					sb.append(portletIds[0]);
					sb.append("&p_p_lifecycle=");
					sb.append(
						Map.of(
							PortletRequest.RENDER_PHASE, "0",
							PortletRequest.ACTION_PHASE, "1",
							PortletRequest.RESOURCE_PHASE, "2"
						).getOrDefault(
							lifecycle, lifecycle
						));

					for (Map.Entry<String, String[]> entry :
							parameters.entrySet()) {

						for (String value : entry.getValue()) {
							sb.append("&_");
							sb.append(portletIds[0]);
							sb.append("_");
							sb.append(entry.getKey());
							sb.append("=");
							sb.append(
								URLEncoder.encode(
									value, StandardCharsets.UTF_8));
						}
					}

					String url = sb.toString();

					return url;
				}));
	}

	public static void start() throws Exception {
		StandInServices.start();

		_register(
			CalendarBookingLocalService.class,
			StandInServices.getCalendarBookingService());
		// The search context's keywords match the name, as the portal's default fields do.
		_register(
			AddSearchKeywordsQueryContributor.class,
			StandIn.proxy(
				AddSearchKeywordsQueryContributor.class,
				StandIn.answers(
					"contribute",
					(StandIn.Answer)args -> {
						String keywords = ((SearchContext)args[1]).getKeywords();

						if (Validator.isNotNull(keywords)) {
							((BooleanQuery)args[0]).addTerm("name", keywords, true);
						}

						return null;
					})));
		_register(
			ClusterExecutor.class,
			StandIn.proxy(
				ClusterExecutor.class,
				StandIn.answers("isEnabled", (StandIn.Answer)args -> false)));
		_registerInBundle(
			DispatchLogLocalService.class,
			new DispatchLogLocalServiceWrapper(null) {

				@Override
				public DispatchLog addDispatchLog(
					long userId, long dispatchTriggerId, Date endDate,
					String error, String output, Date startDate,
					DispatchTaskStatus dispatchTaskStatus) {

					// Only the trigger id and the status are stored. The portal service also keeps
					// the user, dates, error and output, but here they are dropped.
					return StandInServices.add(
						DispatchLog.class, "dispatchLogId",
						StandInServices.nextId(), "dispatchTriggerId",
						dispatchTriggerId, "status",
						dispatchTaskStatus.getStatus());
				}

				@Override
				public DispatchLog updateDispatchLog(
						long dispatchLogId, Date endDate, String error,
						String output, DispatchTaskStatus dispatchTaskStatus)
					throws PortalException {

					DispatchLog dispatchLog = StandInServices.get(
						DispatchLog.class, dispatchLogId);

					// The end date and output are ignored, unlike the portal service.
					dispatchLog.setError(error);
					dispatchLog.setStatus(dispatchTaskStatus.getStatus());

					return dispatchLog;
				}

			});
		_registerInBundle(
			DispatchTriggerLocalService.class,
			new DispatchTriggerLocalServiceWrapper(null) {

				@Override
				public DispatchTrigger getDispatchTrigger(
						long dispatchTriggerId)
					throws PortalException {

					return StandInServices.get(
						DispatchTrigger.class, dispatchTriggerId);
				}

			});
		// No model has custom fields, so none is searched either.
		_register(
			ExpandoQueryContributor.class,
			StandIn.proxy(
				ExpandoQueryContributor.class,
				StandIn.answers("contribute", (StandIn.Answer)args -> null)));
		_register(
			ExpandoBridgeFactory.class,
			StandIn.proxy(
				ExpandoBridgeFactory.class,
				StandIn.answers(
					"getExpandoBridge",
					(StandIn.Answer)args -> StandIn.proxy(
						ExpandoBridge.class,
						StandIn.answers(
							"getAttributeNames",
							(StandIn.Answer)bridgeArgs ->
								Collections.emptyEnumeration())))));
		_register(
			FieldQueryFactory.class,
			StandIn.proxy(
				FieldQueryFactory.class,
				StandIn.answers(
					"createQuery",
					(StandIn.Answer)args -> new MatchQuery(
						(String)args[0], (String)args[1]))));
		// process never handles the hits and always reports false.
		_register(
			HitsProcessorRegistry.class,
			StandIn.proxy(
				HitsProcessorRegistry.class,
				StandIn.answers("process", (StandIn.Answer)args -> false)));
		_register(
			HtmlParser.class,
			StandIn.proxy(
				HtmlParser.class,
				StandIn.answers(
					"extractText",
					(StandIn.Answer)args -> Jsoup.parse(
						(String)args[0]
					).text())));
		_register(
			IndexSearcherHelper.class,
			StandIn.proxy(
				IndexSearcherHelper.class,
				StandIn.answers(
					"search/2",
					(StandIn.Answer)args -> StandInSearch.search(
						(SearchContext)args[0], (Query)args[1]))));
		// The registries hold no indexer or post processor: the module's searcher is created
		// by its caller.
		_register(
			IndexerRegistry.class,
			StandIn.proxy(
				IndexerRegistry.class,
				StandIn.answers(
					"getIndexer", (StandIn.Answer)args -> null,
					"getIndexerPostProcessors",
					(StandIn.Answer)args -> List.of())));
		// Hits are limited to the company searched, as the portal's pre filters do.
		_register(
			PreFilterContributor.class,
			StandIn.proxy(
				PreFilterContributor.class,
				StandIn.answers(
					"contribute",
					(StandIn.Answer)args -> ((BooleanFilter)args[0]).addRequiredTerm(
						"companyId",
						((SearchContext)args[2]).getCompanyId()))));
		// Each indexer adds its own clauses, as the portal's contributor has them do.
		_register(
			PostProcessSearchQueryContributor.class,
			StandIn.proxy(
				PostProcessSearchQueryContributor.class,
				StandIn.answers(
					"contribute",
					(StandIn.Answer)args -> {
						for (Indexer<?> indexer : (Collection<Indexer<?>>)args[2]) {
							indexer.postProcessSearchQuery(
								(BooleanQuery)args[0], (BooleanFilter)args[1],
								(SearchContext)args[3]);
						}

						return null;
					})));
		_register(
			RelatedEntryIndexerRegistry.class,
			StandIn.proxy(
				RelatedEntryIndexerRegistry.class,
				StandIn.answers(
					"getRelatedEntryIndexers",
					(StandIn.Answer)args -> List.of())));
		// SchedulerEngineHelper and TriggerFactory are given no answers, so any call on either
		// throws UnsupportedOperationException.
		_register(
			SchedulerEngineHelper.class,
			StandIn.proxy(SchedulerEngineHelper.class, StandIn.answers()));
		// No group is staged, so staging has no say on permissions.
		_register(
			StagingPermission.class,
			StandIn.proxy(
				StagingPermission.class,
				StandIn.answers("hasPermission", (StandIn.Answer)args -> null)));
		_register(
			TriggerFactory.class,
			StandIn.proxy(TriggerFactory.class, StandIn.answers()));

		new BeanPropertiesUtil(
		).setBeanProperties(
			StandIn.proxy(
				BeanProperties.class,
				StandIn.answers(
					"getObjectSilent/2",
					(StandIn.Answer)args -> _getter(
						args[0], (String)args[1]
					).invoke(
						args[0]
					),
					"getObjectType/2",
					(StandIn.Answer)args -> _getter(
						args[0], (String)args[1]
					).getReturnType()))
		);
		new JSONFactoryUtil(
		).setJSONFactory(
			StandIn.proxy(
				JSONFactory.class,
				StandIn.answers(
					"createJSONArray/0",
					(StandIn.Answer)args -> new JSONArrayImpl(),
					"createJSONArray/1",
					(StandIn.Answer)args -> new JSONArrayImpl((String)args[0]),
					"createJSONObject/0",
					(StandIn.Answer)args -> new JSONObjectImpl(),
					"createJSONObject/1",
					(StandIn.Answer)args -> new JSONObjectImpl(
						(String)args[0])))
		);
		// The available locales are fixed to US and es_ES, not taken from the portal's
		// configuration.
		new LanguageUtil(
		).setLanguage(
			StandIn.proxy(
				Language.class,
				StandIn.answers(
					"get/2",
					(StandIn.Answer)args -> {
						ResourceBundle resourceBundle =
							(ResourceBundle)args[0];
						String key = (String)args[1];

						return resourceBundle.containsKey(key) ?
							resourceBundle.getString(key) : key;
					},
					"getAvailableLocales/0",
					(StandIn.Answer)args -> Set.of(
						Locale.US, new Locale("es", "ES"))))
		);
		new LocalizationUtil(
		).setLocalization(
			new LocalizationImpl()
		);
		// getCanonicalURL returns the URL it is given unchanged, and getPortletId reads the
		// portlet id from the StandInRequest attribute of the request.
		new PortalUtil(
		).setPortal(
			StandIn.proxy(
				Portal.class,
				StandIn.answers(
					"escapeRedirect",
					(StandIn.Answer)args -> {
						String url = (String)args[0];

						return ((url != null) &&
								(url.startsWith("/") ||
								 url.startsWith(_PORTAL_URL))) ? url : null;
					},
					"getClassNameId",
					(StandIn.Answer)args -> StandInServices.classNameId(
						(args[0] instanceof Class) ?
							((Class<?>)args[0]).getName() : (String)args[0]),
					"getCanonicalURL", (StandIn.Answer)args -> args[0],
					"getCompanyId",
					(StandIn.Answer)args -> _themeDisplay(
						args[0]
					).getCompanyId(),
					"getCurrentURL",
					(StandIn.Answer)args -> _themeDisplay(
						args[0]
					).getURLCurrent(),
					"getLayoutFullURL",
					(StandIn.Answer)args -> _layoutURL(
						(args[0] instanceof Layout) ? (Layout)args[0] :
							((ThemeDisplay)args[0]).getLayout()),
					"getLayoutURL",
					(StandIn.Answer)args -> _layoutURL(
						(args[0] instanceof Layout) ? (Layout)args[0] :
							((ThemeDisplay)args[0]).getLayout()),
					"getPathFriendlyURLPrivateGroup",
					(StandIn.Answer)args -> "/group",
					"getPathFriendlyURLPrivateUser",
					(StandIn.Answer)args -> "/user",
					"getPathFriendlyURLPublic", (StandIn.Answer)args -> "/web",
					"getPathMain", (StandIn.Answer)args -> "/c",
					"getPortalURL", (StandIn.Answer)args -> _PORTAL_URL,
					"getUser",
					(StandIn.Answer)args -> _themeDisplay(
						args[0]
					).getUser(),
					"getLiferayPortletRequest", (StandIn.Answer)args -> args[0],
					"getOriginalServletRequest",
					(StandIn.Answer)args -> args[0],
					"getPortletId",
					(StandIn.Answer)args -> _standInRequest(
						args[0]
					).portletId,
					"getLiferayPortletResponse", (StandIn.Answer)args -> args[0],
					"getHttpServletRequest",
					(StandIn.Answer)args -> _standInRequest(
						(PortletRequest)args[0]
					).httpServletRequest()))
		);
		new PortletPreferencesFactoryUtil(
		).setPortletPreferencesFactory(
			StandIn.proxy(
				PortletPreferencesFactory.class,
				StandIn.answers(
					"getPortletPreferences/2",
					(StandIn.Answer)args -> StandInServices.getPreferences(
						0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT,
						_themeDisplay(
							(HttpServletRequest)args[0]
						).getPlid(),
						(String)args[1]),
					"getPortletSetup/3",
					(StandIn.Answer)args -> StandInServices.getPreferences(
						0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT,
						((Layout)args[0]).getPlid(), (String)args[1])))
		);
		new PortletURLFactoryUtil(
		).setPortletURLFactory(
			StandIn.proxy(
				PortletURLFactory.class,
				StandIn.answers(
					"create/3",
					(StandIn.Answer)args -> portletURL(
						_themeDisplay(
							args[0]
						).getLayout(),
						(String)args[1], (String)args[2]),
					"create/4",
					(StandIn.Answer)args -> portletURL(
						(Layout)args[2], (String)args[1], (String)args[3])))
		);
		// No model has default permissions for the site's members or guests.
		new ResourceActionsUtil(
		).setResourceActions(
			StandIn.proxy(
				ResourceActions.class,
				StandIn.answers(
					"getModelResourceGroupDefaultActions",
					(StandIn.Answer)args -> List.of(),
					"getModelResourceGuestDefaultActions",
					(StandIn.Answer)args -> List.of()))
		);
		// System properties override the portal's defaults, as portal-ext.properties does.
		Properties properties = new Properties();

		try (InputStream inputStream = StandInPortal.class.getResourceAsStream(
				"/portal.properties")) {

			properties.load(inputStream);
		}

		PropsUtil.setProps(
			StandIn.proxy(
				Props.class,
				StandIn.answers(
					"get/1",
					(StandIn.Answer)args -> System.getProperty(
						(String)args[0],
						properties.getProperty((String)args[0])),
					"getArray/1",
					(StandIn.Answer)args -> StringUtil.split(
						System.getProperty(
							(String)args[0],
							properties.getProperty((String)args[0], ""))))));
		// Criteria are tested in memory, not turned into SQL. eq compares String.valueOf of both
		// sides, so a column holding 5L matches an argument of 5 or "5". le casts the column to
		// Comparable, and a null column never matches it.
		new RestrictionsFactoryUtil(
		).setRestrictionsFactory(
			StandIn.proxy(
				RestrictionsFactory.class,
				StandIn.answers(
					"eq",
					(StandIn.Answer)args -> _criterion(
						(String)args[0],
						value -> Objects.equals(
							String.valueOf(value), String.valueOf(args[1]))),
					"isNotNull",
					(StandIn.Answer)args -> _criterion(
						(String)args[0], Objects::nonNull),
					"le",
					(StandIn.Answer)args -> _criterion(
						(String)args[0],
						value -> (value != null) &&
							(((Comparable<Object>)value).compareTo(args[1]) <=
								0))))
		);

		JdbcDataSource jdbcDataSource = new JdbcDataSource();

		// Each start opens a new in-memory H2 database whose name ends in a fresh id.
		// DB_CLOSE_DELAY=-1 keeps that database alive after the connection closes.
		jdbcDataSource.setURL(
			"jdbc:h2:mem:portal" + StandInServices.nextId() +
				";DB_CLOSE_DELAY=-1");

		try (InputStream inputStream = StandInPortal.class.getResourceAsStream(
				"/META-INF/sql/tables.sql");
			Connection connection = jdbcDataSource.getConnection();
			Statement statement = connection.createStatement()) {

			// The portal turns the portable column types of tables.sql into the database's own.
			statement.execute(
				StringUtil.replace(
					new String(
						inputStream.readAllBytes(), StandardCharsets.UTF_8),
					"LONG", "BIGINT"));
		}

		InfrastructureUtil.setDataSource(jdbcDataSource);
	}

	/**
	 * Stops the OSGi framework, as the portal does when it shuts down.
	 */
	public static void stop() throws Exception {
		Framework framework = (Framework)SystemBundleUtil.getBundleContext(
		).getBundle();

		framework.stop();
		// Waits at most 10 seconds for the framework to stop.
		framework.waitForStop(10000);
	}

	/**
	 * The theme display of a page, as the portal sets it up for each request.
	 */
	public static ThemeDisplay themeDisplay(
			Company company, Layout layout, User user,
			PermissionChecker permissionChecker)
		throws Exception {

		PermissionThreadLocal.setPermissionChecker(permissionChecker);

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(company);
		themeDisplay.setLayout(layout);
		themeDisplay.setLayoutSet(layout.getLayoutSet());
		// The locale is always Locale.US and the current URL is always under /web/guest, whatever
		// the user or site; the portal would take both from the request.
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setPermissionChecker(permissionChecker);
		themeDisplay.setPlid(layout.getPlid());
		themeDisplay.setPortalURL(_PORTAL_URL);
		themeDisplay.setScopeGroupId(layout.getGroupId());
		themeDisplay.setSignedIn(!user.isGuestUser());
		themeDisplay.setSiteGroupId(layout.getGroupId());
		themeDisplay.setTimeZone(TimeZoneUtil.getTimeZone(user.getTimeZoneId()));
		themeDisplay.setURLCurrent("/web/guest" + layout.getFriendlyURL());
		themeDisplay.setURLPortal(_PORTAL_URL);
		themeDisplay.setUser(user);

		return themeDisplay;
	}

	public static String toString(PortletPreferences portletPreferences) {
		StringBuilder sb = new StringBuilder("{");

		for (Map.Entry<String, String[]> entry :
				portletPreferences.getMap(
				).entrySet()) {

			if (sb.length() > 1) {
				sb.append(", ");
			}

			sb.append(entry.getKey());
			sb.append("=");
			sb.append(Arrays.toString(entry.getValue()));
		}

		return sb.append(
			"}"
		).toString();
	}

	public static String toXML(Object node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance(
		).newTransformer();

		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		StringWriter stringWriter = new StringWriter();

		transformer.transform(
			new DOMSource((Node)node), new StreamResult(stringWriter));

		return stringWriter.toString();
	}

	private static NodeList _componentElements(
			Class<?> componentClass, String tagName)
		throws Exception {

		try (InputStream inputStream = componentClass.getResourceAsStream(
				"/OSGI-INF/" + componentClass.getName() + ".xml")) {

			return DocumentBuilderFactory.newInstance(
			).newDocumentBuilder(
			).parse(
				inputStream
			).getElementsByTagName(
				tagName
			);
		}
	}

	private static Criterion _criterion(
		String propertyName, Predicate<Object> predicate) {

		class ModelCriterion implements Criterion, Predicate<Object> {

			@Override
			public boolean test(Object model) {
				return predicate.test(
					StandIn.values(
						model
					).get(
						propertyName
					));
			}

		}

		return new ModelCriterion();
	}

	/**
	 * The module's language keys plus the portlet's own title, as the portal's portlet resource
	 * bundle gives them.
	 */
	private static String _layoutURL(Layout layout) {
		return _PORTAL_URL + "/web/guest" + layout.getFriendlyURL();
	}

	private static Method _getter(Object bean, String property)
		throws Exception {

		return bean.getClass(
		).getMethod(
			"get" + Character.toUpperCase(property.charAt(0)) +
				property.substring(1)
		);
	}

	private static ResourceBundle _portletResourceBundle(
		String portletName, Locale locale) {

		ResourceBundle resourceBundle = ResourceBundle.getBundle(
			"content.Language", locale);

		return new ResourceBundle() {

			@Override
			public Enumeration<String> getKeys() {
				return resourceBundle.getKeys();
			}

			@Override
			protected Object handleGetObject(String key) {
				if (key.equals("javax.portlet.title")) {
					key = key + "." + portletName;
				}

				return resourceBundle.containsKey(key) ?
					resourceBundle.getObject(key) : null;
			}

		};
	}

	/**
	 * The files and folders right under a path of the bundle's META-INF/resources.
	 */
	private static Set<String> _resourcePaths(Class<?> portletClass, String path)
		throws Exception {

		File directory = new File(
			new File(
				portletClass.getProtectionDomain(
				).getCodeSource(
				).getLocation(
				).toURI()),
			"META-INF/resources" + path);

		if (!directory.isDirectory()) {
			return null;
		}

		Set<String> resourcePaths = new TreeSet<>();

		for (File file : directory.listFiles()) {
			resourcePaths.add(
				path + file.getName() + (file.isDirectory() ? "/" : ""));
		}

		return resourcePaths;
	}

	private static void _register(Class<?> type, Object service) {
		SystemBundleUtil.getBundleContext(
		).registerService(
			type.getName(), service, null
		);
	}

	/**
	 * Registers the service under its interface as the bundle class loader defines it, which
	 * is the one its trackers cast to.
	 */
	private static void _registerInBundle(Class<?> type, Object service)
		throws Exception {

		_register(
			type,
			Proxy.newProxyInstance(
				_bundleClassLoader,
				new Class<?>[] {_bundleClassLoader.loadClass(type.getName())},
				(proxy, method, args) -> {
					try {
						return type.getMethod(
							method.getName(), method.getParameterTypes()
						).invoke(
							service, args
						);
					}
					catch (InvocationTargetException invocationTargetException) {
						throw invocationTargetException.getCause();
					}
				}));
	}

	private static StandInRequest _standInRequest(Object request) {
		if (request instanceof PortletRequest) {
			return (StandInRequest)((PortletRequest)request).getAttribute(
				StandInRequest.class.getName());
		}

		return (StandInRequest)((HttpServletRequest)request).getAttribute(
			StandInRequest.class.getName());
	}

	private static ThemeDisplay _themeDisplay(Object request) {
		if (request instanceof PortletRequest) {
			return (ThemeDisplay)((PortletRequest)request).getAttribute(
				WebKeys.THEME_DISPLAY);
		}

		return (ThemeDisplay)((HttpServletRequest)request).getAttribute(
			WebKeys.THEME_DISPLAY);
	}

	private static final String _PORTAL_URL = "http://localhost:8080";

	private static final ClassLoader _bundleClassLoader =
		new StandInBundleClassLoader();

}
