/**
 * Stand-in for Liferay Portal, the host that loads this module: its local services, kept in
 * memory. Each service answers only the methods that the module reaches, from the models held
 * here; any other method of the wrapped (null) service fails.
 */
package as.asac.calendar.suite.stubs;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceUtil;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceWrapper;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceWrapper;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.recurrence.RecurrenceSerializer;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarBookingLocalServiceWrapper;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceWrapper;
import com.liferay.calendar.service.CalendarResourceLocalServiceUtil;
import com.liferay.calendar.service.CalendarResourceLocalServiceWrapper;
import com.liferay.calendar.service.CalendarServiceUtil;
import com.liferay.calendar.service.CalendarServiceWrapper;
import com.liferay.calendar.util.RecurrenceUtil;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.exception.NoSuchPortletPreferencesException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceWrapper;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceWrapper;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutSetServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetServiceWrapper;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletPreferenceValueLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferenceValueLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceWrapper;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * Keeps models per type in insertion order under their primary keys; start() clears them and the
 * stored preferences before installing the services, so models added before it are lost.
 */
public class StandInServices {

	public static <T> T add(Class<T> type, Object... columns) {
		T model = StandIn.model(type, columns);

		_models.computeIfAbsent(
			type, key -> new LinkedHashMap<>()
		).put(
			((Number)StandIn.values(model).get(
				StandIn.primaryKeyName(type))).longValue(),
			model
		);

		return model;
	}

	public static <T> T fetch(Class<T> type, long primaryKey) {
		return type.cast(
			_models.getOrDefault(
				type, Map.of()
			).get(
				primaryKey
			));
	}

	public static <T> T get(Class<T> type, long primaryKey)
		throws PortalException {

		T model = fetch(type, primaryKey);

		if (model == null) {
			throw new NoSuchModelException(
				"No " + type.getSimpleName() + " " + primaryKey);
		}

		return model;
	}

	public static <T> List<T> list(Class<T> type, Predicate<T> predicate) {
		List<T> list = new ArrayList<>();

		for (Object model : _models.getOrDefault(type, Map.of()).values()) {
			if (predicate.test(type.cast(model))) {
				list.add(type.cast(model));
			}
		}

		return list;
	}

	/**
	 * The preferences stored for the owner, type, page and portlet; null when none are.
	 */
	public static StandInPreferences fetchPreferences(
		long ownerId, int ownerType, long plid, String portletId) {

		PortletPreferences portletPreferences = _fetchPortletPreferences(
			ownerId, ownerType, plid, portletId);

		if (portletPreferences == null) {
			return null;
		}

		return new StandInPreferences(
			_preferences.get(portletPreferences.getPortletPreferencesId()));
	}

	public static StandInPreferences getPreferences(
		long ownerId, int ownerType, long plid, String portletId) {

		StandInPreferences preferences = fetchPreferences(
			ownerId, ownerType, plid, portletId);

		if (preferences == null) {
			preferences = _addPreferences(ownerId, ownerType, plid, portletId);
		}

		return preferences;
	}

	public static UnicodeProperties properties(String text) {
		UnicodeProperties unicodeProperties = new UnicodeProperties(true);

		if (text != null) {
			unicodeProperties.fastLoad(text);
		}

		return unicodeProperties;
	}

	public static void start() {
		_models.clear();
		_preferences.clear();

		_deriveModelMembers();

		AssetCategoryLocalServiceUtil.setService(
			new AssetCategoryLocalServiceWrapper(null) {

				@Override
				public AssetCategory fetchAssetCategory(long categoryId) {
					return fetch(AssetCategory.class, categoryId);
				}

				@Override
				public List<AssetCategory> getCategories(
					String className, long classPK) {

					// Category ids are read from an assetCategoryIds value on the model itself,
					// not from the asset entry that the portal consults.
					return list(
						AssetCategory.class,
						assetCategory -> ArrayUtil.contains(
							_assetIds(className, classPK, "assetCategoryIds"),
							assetCategory.getCategoryId()));
				}

				@Override
				public List<AssetCategory> getVocabularyCategories(
					long vocabularyId, int start, int end,
					OrderByComparator<AssetCategory> orderByComparator) {

					return _page(
						list(
							AssetCategory.class,
							assetCategory ->
								assetCategory.getVocabularyId() ==
									vocabularyId),
						start, end, orderByComparator);
				}

				@Override
				public int getVocabularyCategoriesCount(long vocabularyId) {
					return getVocabularyCategories(
						vocabularyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS,
						null
					).size();
				}

			});
		AssetCategoryPropertyLocalServiceUtil.setService(
			new AssetCategoryPropertyLocalServiceWrapper(null) {

				@Override
				public AssetCategoryProperty fetchCategoryProperty(
					long categoryId, String key) {

					List<AssetCategoryProperty> assetCategoryProperties = list(
						AssetCategoryProperty.class,
						assetCategoryProperty ->
							(assetCategoryProperty.getCategoryId() ==
								categoryId) &&
							key.equals(assetCategoryProperty.getKey()));

					return assetCategoryProperties.isEmpty() ? null :
						assetCategoryProperties.get(0);
				}

			});
		AssetTagLocalServiceUtil.setService(
			new AssetTagLocalServiceWrapper(null) {

				@Override
				public AssetTag fetchTag(long groupId, String name) {
					List<AssetTag> assetTags = list(
						AssetTag.class,
						assetTag ->
							(assetTag.getGroupId() == groupId) &&
							name.equals(assetTag.getName()));

					return assetTags.isEmpty() ? null : assetTags.get(0);
				}

				@Override
				public List<AssetTag> getTags(String className, long classPK) {
					// As with categories, tag ids come from the model's own assetTagIds value.
					return list(
						AssetTag.class,
						assetTag -> ArrayUtil.contains(
							_assetIds(className, classPK, "assetTagIds"),
							assetTag.getTagId()));
				}

			});
		AssetVocabularyLocalServiceUtil.setService(
			new AssetVocabularyLocalServiceWrapper(null) {

				@Override
				public AssetVocabulary fetchAssetVocabulary(long vocabularyId) {
					return fetch(AssetVocabulary.class, vocabularyId);
				}

				@Override
				public List<AssetVocabulary> getGroupVocabularies(
					long groupId) {

					return list(
						AssetVocabulary.class,
						assetVocabulary ->
							assetVocabulary.getGroupId() == groupId);
				}

			});
		CalendarBookingLocalServiceUtil.setService(_calendarBookingService);
		CalendarLocalServiceUtil.setService(
			new CalendarLocalServiceWrapper(null) {

				@Override
				public Calendar fetchCalendar(long calendarId) {
					return fetch(Calendar.class, calendarId);
				}

				@Override
				public Calendar getCalendar(long calendarId)
					throws PortalException {

					return get(Calendar.class, calendarId);
				}

				@Override
				public List<Calendar> getCalendarResourceCalendars(
					long groupId, long calendarResourceId) {

					return list(
						Calendar.class,
						calendar ->
							(calendar.getGroupId() == groupId) &&
							(calendar.getCalendarResourceId() ==
								calendarResourceId));
				}

			});
		CalendarResourceLocalServiceUtil.setService(
			new CalendarResourceLocalServiceWrapper(null) {

				@Override
				public CalendarResource fetchCalendarResource(
					long calendarResourceId) {

					return fetch(CalendarResource.class, calendarResourceId);
				}

				@Override
				public CalendarResource fetchCalendarResource(
					long classNameId, long classPK) {

					List<CalendarResource> calendarResources = list(
						CalendarResource.class,
						calendarResource ->
							(calendarResource.getClassNameId() ==
								classNameId) &&
							(calendarResource.getClassPK() == classPK));

					return calendarResources.isEmpty() ? null :
						calendarResources.get(0);
				}

			});
		CalendarServiceUtil.setService(
			new CalendarServiceWrapper(null) {

				@Override
				public Calendar fetchCalendar(long calendarId) {
					return fetch(Calendar.class, calendarId);
				}

				@Override
				public Calendar getCalendar(long calendarId)
					throws PortalException {

					return get(Calendar.class, calendarId);
				}

				@Override
				public List<Calendar> search(
						long companyId, long[] groupIds,
						long[] calendarResourceIds, String keywords,
						boolean andOperator, int start, int end,
						OrderByComparator<Calendar> orderByComparator,
						String actionId)
					throws PortalException {

					PermissionChecker permissionChecker =
						PermissionThreadLocal.getPermissionChecker();

					// Keywords match only as a case-blind substring of the calendar name, and
					// andOperator is ignored here.
					return _page(
						list(
							Calendar.class,
							calendar ->
								(calendar.getCompanyId() == companyId) &&
								_in(groupIds, calendar.getGroupId()) &&
								_in(
									calendarResourceIds,
									calendar.getCalendarResourceId()) &&
								_contains(calendar.getName(), keywords) &&
								permissionChecker.hasPermission(
									calendar.getGroupId(),
									Calendar.class.getName(),
									calendar.getCalendarId(), actionId)),
						start, end, orderByComparator);
				}

			});
		ClassNameLocalServiceUtil.setService(
			new ClassNameLocalServiceWrapper(null) {

				@Override
				public long getClassNameId(String value) {
					// Ids are derived from the name's hash here, while the portal keeps each class
					// name in a table with an id from its counter.
					return classNameId(value);
				}

			});
		CompanyLocalServiceUtil.setService(
			new CompanyLocalServiceWrapper(null) {

				@Override
				public List<Company> getCompanies() {
					return list(Company.class, company -> true);
				}

			});
		GroupLocalServiceUtil.setService(
			new GroupLocalServiceWrapper(null) {

				@Override
				public Group getCompanyGroup(long companyId)
					throws PortalException {

					// Gives null when no company group exists, where the portal throws
					// NoSuchGroupException.
					return _first(
						list(
							Group.class,
							group ->
								(group.getCompanyId() == companyId) &&
								group.isCompany()));
				}

				@Override
				public Group fetchGroup(long groupId) {
					return fetch(Group.class, groupId);
				}

				@Override
				public Group getGroup(long groupId) throws PortalException {
					return get(Group.class, groupId);
				}

				@Override
				public List<Group> getGroups(
					long companyId, long parentGroupId, boolean site) {

					return list(
						Group.class,
						group ->
							(group.getCompanyId() == companyId) &&
							((parentGroupId < 0) ||
							 (group.getParentGroupId() == parentGroupId)) &&
							(group.isSite() == site));
				}

				@Override
				public List<Group> search(
					long companyId, String name, String description,
					LinkedHashMap<String, Object> params, boolean andOperator,
					int start, int end) {

					// Only the usersGroups parameter is honoured here; description, andOperator
					// and every other parameter are ignored.
					Object userId = params.get("usersGroups");

					return _page(
						list(
							Group.class,
							group ->
								(group.getCompanyId() == companyId) &&
								group.isSite() &&
								_contains(group.getName(), name) &&
								((userId == null) ||
								 ArrayUtil.contains(
									 _longs(
										 StandIn.values(
											 fetch(
												 User.class, (Long)userId)
										 ).get(
											 "groupIds"
										 )),
									 group.getGroupId()))),
						start, end, null);
				}

			});
		LayoutLocalServiceUtil.setService(
			new LayoutLocalServiceWrapper(null) {

				@Override
				public long getDefaultPlid(long groupId) {
					List<Layout> layouts = list(
						Layout.class,
						layout ->
							(layout.getGroupId() == groupId) &&
							!layout.isPrivateLayout() &&
							(layout.getParentLayoutId() == 0));

					layouts.sort(
						(layout1, layout2) -> Integer.compare(
							layout1.getPriority(), layout2.getPriority()));

					return layouts.isEmpty() ? 0 : layouts.get(0).getPlid();
				}

				@Override
				public Layout getLayout(long plid) throws PortalException {
					Layout layout = fetch(Layout.class, plid);

					if (layout == null) {
						throw new NoSuchLayoutException("No layout " + plid);
					}

					return layout;
				}

				@Override
				public Layout getLayoutByUuidAndGroupId(
						String uuid, long groupId, boolean privateLayout)
					throws PortalException {

					List<Layout> layouts = list(
						Layout.class,
						layout ->
							uuid.equals(layout.getUuid()) &&
							(layout.getGroupId() == groupId) &&
							(layout.isPrivateLayout() == privateLayout));

					if (layouts.isEmpty()) {
						throw new NoSuchLayoutException("No layout " + uuid);
					}

					return layouts.get(0);
				}

			});
		LayoutSetServiceUtil.setService(
			new LayoutSetServiceWrapper(null) {

				@Override
				public LayoutSet updateSettings(
						long groupId, boolean privateLayout, String settings)
					throws PortalException {

					// When no layout set matches, this fails on the null result rather than
					// throwing the portal's NoSuchLayoutSetException.
					LayoutSet layoutSet = layoutSet(groupId, privateLayout);

					layoutSet.setSettings(settings);

					return layoutSet;
				}

			});
		PortletLocalServiceUtil.setService(
			new PortletLocalServiceWrapper(null) {

				@Override
				public Portlet fetchPortletById(
					long companyId, String portletId) {

					// Always null here, unlike the portal, which returns the registered portlet;
					// getPortletById below builds one on each call instead.
					return null;
				}

				@Override
				public Portlet getPortletById(
					long companyId, String portletId) {

					// Only company, portlet id and preferencesUniquePerLayout are given; no other
					// portlet setting is set.
					return StandIn.model(
						Portlet.class, "companyId", companyId, "portletId",
						portletId, "preferencesUniquePerLayout", true);
				}

				@Override
				public PortletApp getPortletApp(String servletContextName) {

					// Every plugin's context, a module's too, counts as a WAR; only the
					// portal's own does not.

					return StandIn.proxy(
						PortletApp.class,
						StandIn.answers(
							"isWARFile", (StandIn.Answer)args -> true));
				}

			});
		PortletPreferencesLocalServiceUtil.setService(
			new PortletPreferencesLocalServiceWrapper(null) {

				@Override
				public PortletPreferences addPortletPreferences(
					long companyId, long ownerId, int ownerType, long plid,
					String portletId, Portlet portlet,
					String defaultPreferences) {

					// The portlet and defaultPreferences arguments are ignored, so new preferences
					// start empty rather than from any defaults, and a new entry is added even
					// when one already exists for the same owner, type, page and portlet.
					_addPreferences(ownerId, ownerType, plid, portletId);

					return _fetchPortletPreferences(
						ownerId, ownerType, plid, portletId);
				}

				@Override
				public void deletePortletPreferences(
						long ownerId, int ownerType, long plid,
						String portletId)
					throws PortalException {

					PortletPreferences portletPreferences =
						_fetchPortletPreferences(
							ownerId, ownerType, plid, portletId);

					if (portletPreferences == null) {
						throw new NoSuchPortletPreferencesException(portletId);
					}

					_models.get(
						PortletPreferences.class
					).remove(
						portletPreferences.getPortletPreferencesId()
					);
					_preferences.remove(
						portletPreferences.getPortletPreferencesId());
				}

				@Override
				public PortletPreferences fetchPortletPreferences(
					long ownerId, int ownerType, long plid, String portletId) {

					return _fetchPortletPreferences(
						ownerId, ownerType, plid, portletId);
				}

				@Override
				public javax.portlet.PortletPreferences fetchPreferences(
					long companyId, long ownerId, int ownerType, long plid,
					String portletId) {

					return StandInServices.fetchPreferences(
						ownerId, ownerType, plid, portletId);
				}

				@Override
				public List<PortletPreferences> getPortletPreferencesByPlid(
					long plid) {

					return list(
						PortletPreferences.class,
						portletPreferences ->
							portletPreferences.getPlid() == plid);
				}

			});
		PortletPreferenceValueLocalServiceUtil.setService(
			new PortletPreferenceValueLocalServiceWrapper(null) {

				@Override
				public javax.portlet.PortletPreferences getPreferences(
					PortletPreferences portletPreferences) {

					return new StandInPreferences(
						_preferences.get(
							portletPreferences.getPortletPreferencesId()));
				}

			});
	}

	public static long classNameId(String className) {
		return Math.abs((long)className.hashCode());
	}

	public static CalendarBookingLocalService getCalendarBookingService() {
		return _calendarBookingService;
	}

	public static LayoutSet layoutSet(long groupId, boolean privateLayout) {
		return _first(
			list(
				LayoutSet.class,
				layoutSet ->
					(layoutSet.getGroupId() == groupId) &&
					(layoutSet.isPrivateLayout() == privateLayout)));
	}

	public static long nextId() {
		return ++_counter;
	}

	private static StandInPreferences _addPreferences(
		long ownerId, int ownerType, long plid, String portletId) {

		PortletPreferences portletPreferences = add(
			PortletPreferences.class, "portletPreferencesId", nextId(),
			"ownerId", ownerId, "ownerType", ownerType, "plid", plid,
			"portletId", portletId);

		Map<String, String[]> stored = new LinkedHashMap<>();

		_preferences.put(portletPreferences.getPortletPreferencesId(), stored);

		return new StandInPreferences(stored);
	}

	private static long[] _assetIds(
		String className, long classPK, String column) {

		try {
			Object model = fetch(Class.forName(className), classPK);

			if (model != null) {
				return _longs(StandIn.values(model).get(column));
			}
		}
		catch (ClassNotFoundException classNotFoundException) {
			throw new IllegalArgumentException(classNotFoundException);
		}

		return new long[0];
	}

	private static boolean _contains(String text, String keywords) {
		return Validator.isNull(keywords) ||
			((text != null) &&
			 StringUtil.toLowerCase(
				 text
			 ).contains(
				 StringUtil.toLowerCase(keywords)
			 ));
	}

	private static void _deriveModelMembers() {
		StandIn.derive(
			CalendarBooking.class, "getCalendar",
			(model, args) -> CalendarLocalServiceUtil.getCalendar(
				((CalendarBooking)model).getCalendarId()));
		StandIn.derive(
			CalendarBooking.class, "getDuration",
			(model, args) ->
				((CalendarBooking)model).getEndTime() -
					((CalendarBooking)model).getStartTime());
		StandIn.derive(
			CalendarBooking.class, "getRecurrenceObj",
			(model, args) -> RecurrenceSerializer.deserialize(
				((CalendarBooking)model).getRecurrence(),
				((CalendarBooking)model).getTimeZone()));
		StandIn.derive(
			CalendarBooking.class, "getTimeZone",
			(model, args) -> {
				CalendarBooking calendarBooking = (CalendarBooking)model;

				if (calendarBooking.isAllDay()) {
					return TimeZoneUtil.getTimeZone("UTC");
				}

				return calendarBooking.getCalendar().getTimeZone();
			});
		StandIn.derive(
			CalendarBooking.class, "isMasterBooking",
			(model, args) ->
				((CalendarBooking)model).getParentCalendarBookingId() ==
					((CalendarBooking)model).getCalendarBookingId());
		StandIn.derive(
			CalendarBooking.class, "isMasterRecurringBooking",
			(model, args) ->
				((CalendarBooking)model).getRecurringCalendarBookingId() ==
					((CalendarBooking)model).getCalendarBookingId());
		StandIn.derive(
			CalendarBooking.class, "isRecurring",
			(model, args) -> Validator.isNotNull(
				((CalendarBooking)model).getRecurrence()));
		StandIn.derive(
			Calendar.class, "getTimeZone",
			(model, args) -> TimeZoneUtil.getTimeZone(
				((Calendar)model).getTimeZoneId()));
		StandIn.derive(
			CalendarResource.class, "getDefaultCalendar",
			(model, args) -> CalendarLocalServiceUtil.fetchCalendar(
				((CalendarResource)model).getDefaultCalendarId()));
		StandIn.derive(
			Group.class, "getTypeSettingsProperty",
			(model, args) -> properties(
				((Group)model).getTypeSettings()
			).getProperty(
				(String)args[0]
			));
		StandIn.derive(
			Layout.class, "getGroup",
			(model, args) -> GroupLocalServiceUtil.getGroup(
				((Layout)model).getGroupId()));
		StandIn.derive(
			Layout.class, "getLayoutSet",
			(model, args) -> layoutSet(
				((Layout)model).getGroupId(),
				((Layout)model).isPrivateLayout()));
		StandIn.derive(
			Layout.class, "getTypeSettingsProperty",
			(model, args) -> properties(
				((Layout)model).getTypeSettings()
			).getProperty(
				(String)args[0]
			));
		StandIn.derive(
			LayoutSet.class, "getSettingsProperties",
			(model, args) -> properties(((LayoutSet)model).getSettings()));
	}

	private static PortletPreferences _fetchPortletPreferences(
		long ownerId, int ownerType, long plid, String portletId) {

		return _first(
			list(
				PortletPreferences.class,
				portletPreferences ->
					(portletPreferences.getOwnerId() == ownerId) &&
					(portletPreferences.getOwnerType() == ownerType) &&
					(portletPreferences.getPlid() == plid) &&
					portletId.equals(portletPreferences.getPortletId())));
	}

	private static <T> T _first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static boolean _in(long[] ids, long id) {
		return ArrayUtil.isEmpty(ids) || ArrayUtil.contains(ids, id);
	}

	private static long[] _longs(Object value) {
		return (value == null) ? new long[0] : (long[])value;
	}

	private static boolean _overlaps(
		CalendarBooking calendarBooking, long startTime, long endTime) {

		return (calendarBooking.getStartTime() <= endTime) &&
			(calendarBooking.getEndTime() >= startTime);
	}

	private static <T> List<T> _page(
		List<T> list, int start, int end,
		OrderByComparator<T> orderByComparator) {

		if (orderByComparator != null) {
			list.sort(orderByComparator);
		}

		if ((start == QueryUtil.ALL_POS) || (end == QueryUtil.ALL_POS)) {
			return list;
		}

		return new ArrayList<>(
			list.subList(
				Math.min(start, list.size()), Math.min(end, list.size())));
	}

	private static final CalendarBookingLocalService _calendarBookingService =
		new CalendarBookingLocalServiceWrapper(null) {

			@Override
			public DynamicQuery dynamicQuery() {
				return StandInPortal.dynamicQuery();
			}

			@Override
			@SuppressWarnings("unchecked")
			public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
				List<Criterion> criteria = StandInPortal.criteria(
					dynamicQuery);

				return (List<T>)list(
					CalendarBooking.class,
					calendarBooking -> criteria.stream(
					).allMatch(
						criterion -> ((Predicate<Object>)criterion).test(
							calendarBooking)
					));
			}

			@Override
			public CalendarBooking fetchCalendarBooking(
				long calendarBookingId) {

				return fetch(CalendarBooking.class, calendarBookingId);
			}

			@Override
			public CalendarBooking getCalendarBooking(long calendarBookingId)
				throws PortalException {

				return get(CalendarBooking.class, calendarBookingId);
			}

			@Override
			public List<CalendarBooking> search(
				long companyId, long[] groupIds, long[] calendarIds,
				long[] calendarResourceIds, long parentCalendarBookingId,
				String keywords, long startTime, long endTime,
				TimeZone displayTimeZone, boolean recurring, int[] statuses,
				int start, int end,
				OrderByComparator<CalendarBooking> orderByComparator) {

				List<CalendarBooking> calendarBookings = new ArrayList<>();

				for (CalendarBooking calendarBooking :
						list(
							CalendarBooking.class,
							calendarBooking ->
								(calendarBooking.getCompanyId() ==
									companyId) &&
								_in(groupIds, calendarBooking.getGroupId()) &&
								_in(
									calendarIds,
									calendarBooking.getCalendarId()) &&
								_in(
									calendarResourceIds,
									calendarBooking.getCalendarResourceId()) &&
								((parentCalendarBookingId <= 0) ||
								 (calendarBooking.getParentCalendarBookingId() ==
									 parentCalendarBookingId)) &&
								_contains(
									calendarBooking.getTitle(), keywords) &&
								(ArrayUtil.isEmpty(statuses) ||
								 ArrayUtil.contains(
									 statuses, calendarBooking.getStatus())))) {

					// displayTimeZone is never used here, and the overlap test for bookings that
					// are not expanded counts both ends of the range as inside.
					if (recurring && calendarBooking.isRecurring()) {
						calendarBookings.addAll(
							RecurrenceUtil.expandCalendarBooking(
								calendarBooking, startTime, endTime, 0));
					}
					else if (_overlaps(calendarBooking, startTime, endTime)) {
						calendarBookings.add(calendarBooking);
					}
				}

				return _page(calendarBookings, start, end, orderByComparator);
			}

			@Override
			public CalendarBooking updateCalendarBooking(
				CalendarBooking calendarBooking) {

				_models.get(
					CalendarBooking.class
				).put(
					calendarBooking.getCalendarBookingId(), calendarBooking
				);

				return calendarBooking;
			}

		};

	private static long _counter = 1000;
	private static final Map<Class<?>, Map<Long, Object>> _models =
		new LinkedHashMap<>();
	private static final Map<Long, Map<String, String[]>> _preferences =
		new LinkedHashMap<>();

}
