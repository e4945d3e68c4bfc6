<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
String[] preferenceNames = {"display", "orderByField", "assetCategoryPriorityVocabularyId", "listDelta", "displacedDays", "monthsInterval", "categoryAndOperator", "tagAndOperator", "listCategoryAndOperator", "searchCategoryAndOperator", "searchCategoryNotInludeFilter", "searchCategorIdsContainsAllContainsInFilter", "showRepeteables", "showRepeteablesUnique", "showHistory", "assetNotAnyCategoryIds", "defaultPortletLayoutViewer", "useCustomTimezone"};

List<Calendar> calendars = new ArrayList<>(CalendarServiceUtil.search(company.getCompanyId(), new long[] {scopeGroupId}, null, null, true, QueryUtil.ALL_POS, QueryUtil.ALL_POS, new CalendarNameComparator(true), "VIEW"));

calendars.addAll(SuiteUtil.getGroupsCalendars(renderRequest));

List<AssetVocabulary> vocabularies = new ArrayList<>(AssetVocabularyLocalServiceUtil.getGroupVocabularies(scopeGroupId));

vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(GroupLocalServiceUtil.getCompanyGroup(company.getCompanyId()).getGroupId()));

String[] importInlineCategories = portletPreferences.getValues("importInlineCategories", new String[0]);
String[] vocabulariesIds = portletPreferences.getValues("vocabulariesIds", new String[0]);

UnicodeProperties layoutSetTypeSettings = layout.getLayoutSet().getSettingsProperties();
%>

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<aui:fieldset label="calendars">
		<aui:select label="calendars" multiple="<%= true %>" name="preferences--calendarIds--" onChange='<%= renderResponse.getNamespace() + "joinCalendarIds(this);" %>'>

			<%
			String[] calendarIds = StringUtil.split(portletPreferences.getValue("calendarIds", StringPool.BLANK));

			for (Calendar calendar : calendars) {
			%>

				<aui:option label="<%= HtmlUtil.escape(calendar.getName(locale)) %>" selected="<%= StringUtil.contains(StringUtil.merge(calendarIds), String.valueOf(calendar.getCalendarId())) %>" value="<%= calendar.getCalendarId() %>" />

			<%
			}
			%>

		</aui:select>

		<aui:input label="default-calendars-viewer" name="preferences--defaultCalendarsViewer--" type="checkbox" value='<%= GetterUtil.getBoolean(portletPreferences.getValue("defaultCalendarsViewer", null)) %>' />
	</aui:fieldset>

	<aui:fieldset label="categories-and-tags">
		<aui:select label="filter-categories-by" name="filterCategoriesBy" value='<%= portletPreferences.getValue("filterCategoriesBy", StringPool.BLANK) %>'>
			<aui:option label="none" value="" />
			<aui:option label="import-inline-vocabulary" value="importInlineVocabulary" />
			<aui:option label="import-inline-category" value="importInlineCategory" />
		</aui:select>

		<aui:select label="vocabularies" multiple="<%= true %>" name="vocabulariesIds">

			<%
			for (AssetVocabulary assetVocabulary : vocabularies) {
			%>

				<aui:option label="<%= HtmlUtil.escape(assetVocabulary.getTitle(locale)) %>" selected="<%= StringUtil.merge(vocabulariesIds).contains(String.valueOf(assetVocabulary.getVocabularyId())) %>" value="<%= assetVocabulary.getVocabularyId() %>" />

			<%
			}
			%>

		</aui:select>

		<%
		for (AssetVocabulary assetVocabulary : vocabularies) {
		%>

			<aui:select label="<%= HtmlUtil.escape(assetVocabulary.getTitle(locale)) %>" multiple="<%= true %>" name='<%= "importInlineCategories_" + assetVocabulary.getVocabularyId() %>'>

				<%
				for (AssetCategory assetCategory : AssetCategoryLocalServiceUtil.getVocabularyCategories(assetVocabulary.getVocabularyId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS, null)) {
				%>

					<aui:option label="<%= HtmlUtil.escape(assetCategory.getTitle(locale)) %>" selected="<%= StringUtil.merge(importInlineCategories).contains(String.valueOf(assetCategory.getCategoryId())) %>" value="<%= assetCategory.getCategoryId() %>" />

				<%
				}
				%>

			</aui:select>

		<%
		}
		%>

		<aui:input label="tags" name="assetTagNames" type="text" value='<%= StringUtil.merge(portletPreferences.getValues("assetTagNames", new String[0])) %>' />
	</aui:fieldset>

	<aui:fieldset label="display-settings">
		<aui:input label="view-more-label" localized="<%= true %>" name="viewMoreLabel" type="text" />
		<aui:input label="pdf-list-display-style-title" localized="<%= true %>" name="pdfListDisplayStyleTitle" type="text" />

		<%
		for (String preferenceName : preferenceNames) {
		%>

			<aui:input label="<%= preferenceName %>" name='<%= "preferences--" + preferenceName + "--" %>' type="text" value="<%= portletPreferences.getValue(preferenceName, StringPool.BLANK) %>" />

		<%
		}
		%>

	</aui:fieldset>

	<aui:fieldset label="time-zone">
		<aui:input label="time-zone" name="timeZoneId" type="text" value='<%= portletPreferences.getValue("timeZoneId", StringPool.BLANK) %>' />
		<aui:input label="use-portal-time-zone" name="usePortalTimeZone" type="checkbox" value='<%= GetterUtil.getBoolean(portletPreferences.getValue("usePortalTimeZone", "true")) %>' />
	</aui:fieldset>

	<aui:button-row>
		<aui:button type="submit" />
	</aui:button-row>
</aui:form>

<aui:fieldset label="calendar-pages">

	<%
	for (Map.Entry<String, String> entry : layoutSetTypeSettings.entrySet()) {
		if (!entry.getKey().startsWith("calendar-")) {
			continue;
		}

		String calendarId = entry.getKey().substring("calendar-".length());
	%>

		<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="deleteMappingURL">
			<portlet:param name="<%= Constants.CMD %>" value="<%= Constants.DELETE %>" />
			<portlet:param name="calendarId" value="<%= calendarId %>" />
			<portlet:param name="redirect" value="<%= configurationRenderURL %>" />
		</liferay-portlet:actionURL>

		<p>
			<%= HtmlUtil.escape(entry.getKey()) %>: <%= HtmlUtil.escape(entry.getValue()) %>

			<aui:button href="<%= deleteMappingURL %>" value="delete" />
		</p>

	<%
	}
	%>

</aui:fieldset>

<aui:script>
	function <portlet:namespace />joinCalendarIds(select) {
		var form = select.form;
		var hidden = form.querySelector('input[name="<portlet:namespace />preferences--calendarIds--"]');

		if (!hidden) {
			hidden = document.createElement('input');
			hidden.type = 'hidden';
			hidden.name = '<portlet:namespace />preferences--calendarIds--';
			form.appendChild(hidden);
		}

		select.removeAttribute('name');
		hidden.value = Array.from(select.selectedOptions).map(function(option) {return option.value;}).join(',');
	}
</aui:script>
