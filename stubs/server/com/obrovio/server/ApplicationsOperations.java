/*
 * Stand-in for the server's application download: the SOAP operations of wsApplications (the user's
 * applications: by layout, from a date, their full versions), wsEntities (entity data, with the
 * filters the app sends applied to the rows), wsResources (GetResource), wsUpdateInspector
 * (what changed since the app's dates; update packages: a zip with metadata.json, the changed
 * resources and the entity data in pages, built in the background when asked for by key, its status
 * "running" until it is built) and the files it serves over HTTP (apiRest/packages/KEY.zip,
 * apiRest/files/NAME). The rows are the session client's in the RowStore (GetDataEntity answers
 * every entity's, the log's too). The seed is the
 * applications block of server-data.xml; tests change it with touchResource/setAppNumber (rows:
 * RowStore.put/delete) and choose the download strategy with setPlatformVersion.
 */
package com.obrovio.server;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ApplicationsOperations {

    static final String ROW_DATE = "FechaHora";
    static final String ROW_OPERATION = "TipoOperacion";
    static final String NET_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    static final String AMP_DATE = "dd/MM/yyyy HH:mm:ss.SSS";

    private static ApplicationsOperations sInstance;

    final StandInServer mServer;
    final List<Element> mApps = new ArrayList<>();
    final List<Res> mResources = new ArrayList<>();
    final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    /** Update packages asked for by key: their URL once built. */
    final Map<String, CompletableFuture<String>> mPackages = new ConcurrentHashMap<>();
    /** The SOAP operations served, in order. */
    final List<String> mCalls = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Entities and resources whose data the server fails to read. */
    final java.util.Set<String> mFailing = ConcurrentHashMap.newKeySet();

    ApplicationsOperations(StandInServer server) {
        mServer = server;
    }

    void register() {
        for (StandInServer.Client client : mServer.mClients) {
            mApps.addAll(StandInServer.children(client.mData, "app"));
            for (Element e : StandInServer.children(client.mData, "appResource")) {
                mResources.add(new Res(e));
            }
            for (Element e : StandInServer.children(client.mData, "addonFile")) {
                mFiles.put(e.getAttribute("name"), Base64.getDecoder().decode(e.getTextContent().trim()));
            }
        }
        mServer.mSoapOperations.put("GetUserApplicationsByLayout", this::getUserApplicationsByLayout);
        mServer.mSoapOperations.put("GetFullApplicationLatestVersion", r -> fullVersion(r, "GetFullApplicationLatestVersion"));
        mServer.mSoapOperations.put("GetFullLastApplicationVersion", r -> fullVersion(r, "GetFullLastApplicationVersion"));
        mServer.mSoapOperations.put("GetUserApplicationsFromDateByPlatform", this::getUserApplicationsFromDate);
        mServer.mSoapOperations.put("GetDataEntity", r -> getDataEntity(r, "GetDataEntity"));
        mServer.mSoapOperations.put("GetDataEntityWithGroupedFilter", r -> getDataEntity(r, "GetDataEntityWithGroupedFilter"));
        mServer.mSoapOperations.put("GetElementsToSynchronizeWithDetail", this::getElementsToSynchronize);
        mServer.mSoapOperations.put("GetResource", this::getResource);
        mServer.mSoapOperations.put("GetUpdateFile", this::getUpdateFile);
        mServer.mSoapOperations.put("GetUpdateFileKeyByApp", r -> getUpdateFileByApp(r, true));
        mServer.mSoapOperations.put("GetUpdateFileByApp", r -> getUpdateFileByApp(r, false));
        mServer.mSoapOperations.put("GetUpdateFileURL", this::getUpdateFileUrl);
        for (String name : new ArrayList<>(mServer.mSoapOperations.keySet())) {
            StandInServer.SoapOperation operation = mServer.mSoapOperations.get(name);
            mServer.mSoapOperations.put(name, r -> {
                mCalls.add(name);
                return operation.run(r);
            });
        }
        for (String name : mFiles.keySet()) {
            mServer.mRestRoutes.put("GET files/" + name, (exchange, body) -> StandInServer.send(exchange, 200, "application/octet-stream", mFiles.get(name)));
        }
        sInstance = this;
    }

    /*---------------- what tests change ----------------*/

    /** The backoffice version GetServices reports (it chooses the app's download strategy). */
    public static synchronized void setPlatformVersion(String version) {
        sInstance.mServer.mPlatformVersion = version;
    }

    /** The SOAP operations served so far, in order. */
    public static List<String> calls() {
        return new ArrayList<>(sInstance.mCalls);
    }

    /** From now on reading the entity's data fails (a server error). */
    public static void failEntity(String entity) {
        sInstance.mFailing.add(entity);
    }

    /** From now on reading the resource fails (a server error). */
    public static void failResource(String name) {
        sInstance.mFailing.add(name);
    }

    /** A new version number for the application, dated now. */
    public static synchronized void setAppNumber(String id, String number) throws Exception {
        Element app = sInstance.app(id);
        app.setAttribute("number", number);
        app.setAttribute("date", format(System.currentTimeMillis(), NET_DATE));
    }

    /** New content for a resource, dated now. */
    public static synchronized void touchResource(String name, String content) {
        for (Res res : sInstance.mResources) {
            if (res.mName.equals(name)) {
                res.mContent = content.getBytes(StandardCharsets.UTF_8);
                res.mDate = System.currentTimeMillis();
            }
        }
    }

    /*---------------- applications ----------------*/

    String getUserApplicationsByLayout(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        mServer.session(request);
        StandInServer.Xml x = StandInServer.response(request, "GetUserApplicationsByLayout");
        for (Element app : mApps) {
            x.open("ApplicationVersion");
            version(x, app);
            x.close();
        }
        return x.close().close().toString();
    }

    String fullVersion(StandInServer.SoapRequest request, String operation) throws StandInServer.SoapFault {
        mServer.session(request);
        // the legacy call names the app in CurrentApp (its IdApplication parameter carries the screen width)
        Element current = StandInServer.child(request.mOperation, "CurrentApp");
        Element app = app(current != null ? StandInServer.text(StandInServer.child(current, "IdApplication")) : request.param("IdApplication"));
        StandInServer.Xml x = StandInServer.response(request, operation);
        version(x, app);
        return x.close().close().toString();
    }

    /** All the user's application ids, those changed after From, and the date to ask from next time. */
    String getUserApplicationsFromDate(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        mServer.session(request);
        long from = parseDate(request.param("From"));
        long now = System.currentTimeMillis();
        StandInServer.Xml x = new StandInServer.Xml().open("GetUserApplicationsFromDateByPlatformResponse", "xmlns", request.mNamespace)
                .open("AllAppIds");
        for (Element app : mApps) x.element("long", app.getAttribute("id"));
        x.close().open("UpdateAppIds");
        for (Element app : mApps) {
            if (parseDate(app.getAttribute("date")) > from) x.element("long", app.getAttribute("id"));
        }
        return x.close().element("UtcSyncDate", format(now, "yyyy-MM-dd'T'HH:mm:ss.SSS")).close().toString();
    }

    Element app(String id) throws StandInServer.SoapFault {
        for (Element app : mApps) {
            if (app.getAttribute("id").equals(id)) return app;
        }
        throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "Application not found: " + id);
    }

    /** The ApplicationVersion as the app reads it; its screens' action and data bindings from the seed's screen elements. */
    static void version(StandInServer.Xml x, Element app) {
        Element principal = StandInServer.child(app, "principal");
        x.open("ActionBinding").open("Screens");
        for (Element screen : StandInServer.children(app, "screen")) {
            x.open("ActionScreen").open("Controls");
            for (Element a : StandInServer.children(screen, "action")) {
                x.open("ActionControl").open("Events").open("ActionEvent").open("Method").element("Name", a.getAttribute("method")).close()
                        .element("Name", a.getAttribute("event")).close().close().element("Name", a.getAttribute("control")).close();
            }
            x.close().element("Name", screen.getAttribute("name")).close();
        }
        x.close().close().element("Alias", app.getAttribute("alias"))
                .element("Complementary", "false")
                .open("DataBinding").open("Screens");
        for (Element screen : StandInServer.children(app, "screen")) {
            x.open("DataBindingScreen").open("Controls");
            for (Element control : StandInServer.children(screen, "control")) {
                x.open("DataBindingControl").open("Fields");
                for (Element f : StandInServer.elements(control)) {
                    x.open("DataBindingField").element("EntityName", f.getAttribute("entity")).element("Name", f.getAttribute("field"))
                            .element("Order", StandInServer.children(control, f.getTagName()).indexOf(f))
                            .element("Type", f.getTagName().toUpperCase(Locale.ROOT)).close();
                }
                x.close().element("Name", control.getAttribute("name")).close();
            }
            x.close().element("Name", screen.getAttribute("name")).close();
        }
        x.close().close()
                .element("Icon", app.getAttribute("icon"))
                .element("IdApplication", app.getAttribute("id"))
                .element("IdApplicationVersion", app.getAttribute("versionId"))
                .open("Layout").element("FechaHora", app.getAttribute("date")).element("Id", app.getAttribute("layout"))
                .open("LayouDefinition").element("Alias", app.getAttribute("alias")).open("Screens")
                .open("LayoutScreen").element("Main", "true").element("Name", app.getAttribute("main")).close()
                .close().close().close()
                .element("Name", app.getAttribute("name"))
                .element("Number", app.getAttribute("number"))
                .element("Online", "false")
                .open("SchemaVersion").open("DefinitionSchema").open("Masters");
        for (Element master : StandInServer.children(app, "master")) {
            x.open("EntityVersion");
            entity(x, master);
            x.close();
        }
        x.close().open("Principal");
        entityWork(x, principal);
        x.close().open("Relations");
        for (Element child : StandInServer.children(principal, "child")) {
            x.open("RelationSchema").element("DestinationEntity", child.getAttribute("name"))
                    .element("DestinationField", child.getAttribute("destination"))
                    .element("SourceEntity", principal.getAttribute("name"))
                    .element("SourceField", child.getAttribute("source")).close();
        }
        x.close().close().element("IdSchemaVersion", app.getAttribute("schema")).close();
    }

    static void entityWork(StandInServer.Xml x, Element e) {
        x.open("Childrens");
        for (Element child : StandInServer.children(e, "child")) {
            x.open("EntityWork");
            entityWork(x, child);
            x.close();
        }
        x.close();
        if (!e.getAttribute("filter").isEmpty()) {
            String[] f = e.getAttribute("filter").split("\\|", -1);
            x.open("DefaultFilter").open("Filters").open("Filter").element("Field", f[0]).element("Operator", f[1])
                    .element("Value", f[2]).close().close().close();
        }
        x.open("Entity");
        entity(x, e);
        x.close();
    }

    static void entity(StandInServer.Xml x, Element e) {
        x.open("Columns");
        for (Element f : StandInServer.children(e, "field")) {
            x.open("FieldVersion").element("FieldType", f.getAttribute("type")).element("IdField", f.getAttribute("id"))
                    .element("Name", f.getAttribute("name")).element("PK", String.valueOf("true".equals(f.getAttribute("pk"))))
                    .element("Required", String.valueOf("true".equals(f.getAttribute("required"))))
                    .element("Title", f.getAttribute("name")).close();
        }
        x.close().element("IdEntityVersion", e.getAttribute("versionId")).element("Identity", e.getAttribute("id"))
                .element("Name", e.getAttribute("name"));
    }

    /*---------------- entity data ----------------*/

    /** The rows that match the filter, a page at a time; the entity goes back with the date of the read. */
    String getDataEntity(StandInServer.SoapRequest request, String operation) throws StandInServer.SoapFault {
        String clientId = mServer.session(request).mClient.mId;
        long now = System.currentTimeMillis();
        Element entity = StandInServer.child(request.mOperation, "Entity");
        String name = StandInServer.text(StandInServer.child(entity, "Name"));
        if (mFailing.contains(name)) throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "Cannot read " + name);
        Element filter = StandInServer.child(request.mOperation, "Filter");
        int first = Integer.parseInt(request.param("InitialRow"));
        int count = Integer.parseInt(request.param("NumRows"));
        List<Map<String, String>> matching = new ArrayList<>();
        for (Map<String, String> row : mServer.mRows.read(clientId, name)) {
            if (operation.endsWith("GroupedFilter") ? matchesGrouped(row, filter) : matchesGroup(row, filter)) matching.add(row);
        }
        List<Map<String, String>> page = matching.subList(Math.min(first, matching.size()), Math.min(first + count, matching.size()));
        StandInServer.Xml x = new StandInServer.Xml().open(operation + "Response", "xmlns", request.mNamespace)
                .element(operation + "Result", "true").open("Entity")
                .element("FechaHora", format(now, AMP_DATE)).element("Name", name)
                .open("XmlDataSerialized").open("DocumentElement");
        for (Map<String, String> row : page) {
            x.open(name);
            for (Map.Entry<String, String> c : row.entrySet()) {
                x.element(StandInServer.encodeName(c.getKey()), c.getKey().equals(ROW_DATE) ? format(Long.parseLong(c.getValue()), NET_DATE) : c.getValue());
            }
            x.close();
        }
        x.close().close().open("XmlRowState");
        for (Map<String, String> row : page) x.element("string", "D".equals(row.get(ROW_OPERATION)) ? "Deleted" : "Added");
        return x.close().close().close().toString();
    }

    /** A FilterGroup: every Filter (Field, Operator Igual/Distinto/Mayor/..., Value) holds. */
    static boolean matchesGroup(Map<String, String> row, Element group) {
        for (Element f : StandInServer.children(StandInServer.child(group, "Filters"), "Filter")) {
            if (!matches(row, StandInServer.text(StandInServer.child(f, "Field")),
                    StandInServer.text(StandInServer.child(f, "Operator")), StandInServer.text(StandInServer.child(f, "Value")))) {
                return false;
            }
        }
        return true;
    }

    /** A GroupedFilter: its Clauses and Left/RightGrouped joined by LogicFiltersOperators (AND by default). */
    static boolean matchesGrouped(Map<String, String> row, Element group) {
        if (group == null) return true;
        boolean or = "OR".equals(StandInServer.text(StandInServer.child(group, "LogicFiltersOperators")));
        List<Boolean> parts = new ArrayList<>();
        for (Element c : StandInServer.children(StandInServer.child(group, "Clauses"), "Clause")) {
            parts.add(matches(row, StandInServer.text(StandInServer.child(c, "Field")),
                    StandInServer.text(StandInServer.child(c, "Operator")), StandInServer.text(StandInServer.child(c, "Value"))));
        }
        for (String side : new String[]{"LeftGrouped", "RightGrouped"}) {
            Element g = StandInServer.child(group, side);
            if (g != null && g.getFirstChild() != null) parts.add(matchesGrouped(row, g));
        }
        if (parts.isEmpty()) return true;
        return or ? parts.contains(true) : !parts.contains(false);
    }

    /** One condition; the field PK is the row's $PK. */
    static boolean matches(Map<String, String> row, String field, String operator, String value) {
        String actual = row.get(field.equals("PK") ? RowStore.PK : field);
        if (operator.equals("In")) {
            for (String v : value.split(",")) {
                if (v.trim().equals(actual)) return true;
            }
            return false;
        }
        int cmp = compare(field, actual, value);
        switch (operator) {
            case "Igual": case "Equal": return cmp == 0;
            case "Distinto": case "NotEqual": return cmp != 0;
            case "Mayor": case "Greater": return cmp > 0;
            case "Mayor_Igual": case "GreaterOrEqual": return cmp >= 0;
            case "Menor": case "Less": return cmp < 0;
            case "Menor_Igual": case "LessOrEqual": return cmp <= 0;
            case "LIKE": case "Like": return actual != null && actual.contains(value.replace("%", ""));
            case "NotLike": return actual == null || !actual.contains(value.replace("%", ""));
            default: return false;
        }
    }

    static int compare(String field, String actual, String value) {
        if (actual == null) return value == null ? 0 : -1;
        if (field.equals(ROW_DATE)) return Long.compare(Long.parseLong(actual), parseDate(value));
        try {
            return Double.compare(Double.parseDouble(actual), Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return actual.compareTo(value);
        }
    }

    /*---------------- what changed (inspectors) ----------------*/

    /** Marks each entity with rows changed after its date, and lists each resource group's resources, those changed after its date to update. */
    String getElementsToSynchronize(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        String clientId = mServer.session(request).mClient.mId;
        long now = System.currentTimeMillis();
        StandInServer.Xml x = new StandInServer.Xml().open("GetElementsToSynchronizeWithDetailResponse", "xmlns", request.mNamespace)
                .open("Entities");
        for (Element e : StandInServer.children(StandInServer.child(request.mOperation, "Entities"), "EntityInspector")) {
            String id = StandInServer.text(StandInServer.child(e, "EntityID"));
            String date = StandInServer.text(StandInServer.child(e, "SynchronizationDate"));
            x.open("EntityInspector").element("AppId", StandInServer.text(StandInServer.child(e, "AppId")))
                    .element("EntityID", id).element("EntityVersionID", StandInServer.text(StandInServer.child(e, "EntityVersionID")))
                    .element("SynchronizationDate", date)
                    .element("Update", String.valueOf(changedAfter(clientId, entityName(id), parseDate(date)))).close();
        }
        x.close().open("Resources");
        Element resources = StandInServer.child(request.mOperation, "Resources");
        for (String list : new String[]{"AppLayoutResources", "AppVersionResources"}) {
            x.open(list);
            for (Element e : StandInServer.elements(StandInServer.child(resources, list))) {
                boolean layout = list.startsWith("AppLayout");
                String owner = StandInServer.text(StandInServer.child(e, layout ? "LayoutId" : "AppVersionId"));
                x.open(layout ? "AppLayoutResourcesInspectorWithDetail" : "AppVersionResourcesInspectorWithDetail")
                        .element("AppId", StandInServer.text(StandInServer.child(e, "AppId")));
                if (layout) x.element("AppVersionId", StandInServer.text(StandInServer.child(e, "AppVersionId")));
                x.element(layout ? "LayoutId" : "AppVersionId", owner);
                resourceList(x, layout ? "layout" : "app", owner, StandInServer.text(StandInServer.child(e, "SynchronizationDate")), now);
                x.close();
            }
            x.close();
        }
        for (String[] group : new String[][]{{"ClientResources", "client"}, {"LanguageResources", "language"}, {"PlatformResources", "platform"}}) {
            Element e = StandInServer.child(resources, group[0]);
            if (e != null) {
                x.open(group[0]);
                resourceList(x, group[1], null, StandInServer.text(StandInServer.child(e, "SynchronizationDate")), now);
                x.close();
            }
        }
        return x.close().close().toString();
    }

    void resourceList(StandInServer.Xml x, String group, String owner, String date, long now) {
        long from = parseDate(date);
        x.open("Resources");
        for (Res res : mResources) {
            if (res.mGroup.equals(group) && (owner == null || owner.equals(res.mOwner))) {
                x.open("UIResource").element("Id", res.mId).element("Name", res.mName)
                        .element("Update", String.valueOf(res.mDate > from));
                if (res.mLanguageId != null) x.element("LanguageId", res.mLanguageId);
                x.close();
            }
        }
        x.close().element("SynchronizationDate", format(now, AMP_DATE));
    }

    String entityName(String id) {
        for (Element app : mApps) {
            for (Element e : entities(app)) {
                if (e.getAttribute("id").equals(id)) return e.getAttribute("name");
            }
        }
        return "";
    }

    boolean changedAfter(String clientId, String entity, long from) {
        for (Map<String, String> row : mServer.mRows.read(clientId, entity)) {
            if (Long.parseLong(row.get(ROW_DATE)) > from) return true;
        }
        return false;
    }

    /** The principal, its children (any depth) and the masters. */
    static List<Element> entities(Element app) {
        List<Element> list = new ArrayList<>();
        List<Element> pending = new ArrayList<>(StandInServer.children(app, "principal"));
        while (!pending.isEmpty()) {
            Element e = pending.remove(0);
            list.add(e);
            pending.addAll(StandInServer.children(e, "child"));
        }
        list.addAll(StandInServer.children(app, "master"));
        return list;
    }

    String getResource(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        mServer.session(request);
        String id = StandInServer.text(StandInServer.child(StandInServer.child(request.mOperation, "Resource"), "Id"));
        for (Res res : mResources) {
            if (res.mId.equals(id) && !mFailing.contains(res.mName)) {
                return StandInServer.response(request, "GetResource")
                        .element("Fichero", Base64.getEncoder().encodeToString(res.content(request.mHost)))
                        .element("Id", res.mId).element("Mime", res.mMime).element("Nombre", res.mName)
                        .close().close().toString();
            }
        }
        throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "Resource not found: " + id);
    }

    /*---------------- update packages ----------------*/

    /** Package of the platform, language and client resources changed after each group's date ("" when none). */
    String getUpdateFile(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        mServer.session(request);
        Element resources = StandInServer.child(request.mOperation, "Resources");
        Pkg pkg = new Pkg(request.mHost);
        pkg.resources("PlatformResources", "platform", null, date(resources, "PlatformResources"));
        pkg.resources("LanguageResources", "language", null, date(resources, "LanguageResources"));
        pkg.resources("ClientResources", "client", null, date(resources, "ClientResources"));
        String url = pkg.mChanged ? publish(pkg.zip(), request.mHost) : "";
        return value(request, "GetUpdateFile", url);
    }

    /**
     * Package of one application: its version and layout resources changed after the dates sent
     * (no date or "3000-...": all), the rows of each entity changed after its date, every row of an entity
     * with no date but the deleted ones; either way the principal's by its default filter, children's
     * by their parents. Asked for by key, it is built in the background.
     */
    String getUpdateFileByApp(StandInServer.SoapRequest request, boolean key) throws StandInServer.SoapFault {
        String clientId = mServer.session(request).mClient.mId;
        Element inspector = StandInServer.child(request.mOperation, "ApplicationsInspector");
        Element appEntities = StandInServer.firstElement(StandInServer.child(inspector, "ApplicationsEntities"));
        Element app = app(StandInServer.text(StandInServer.child(appEntities, "AppId")));
        Map<String, String> entityDates = new LinkedHashMap<>();
        for (Element e : StandInServer.elements(StandInServer.child(appEntities, "Entities"))) {
            entityDates.put(StandInServer.text(StandInServer.child(e, "EntityID")), StandInServer.text(StandInServer.child(e, "SynchronizationDate")));
        }
        Map<String, String> variables = new LinkedHashMap<>();
        for (Element v : StandInServer.elements(StandInServer.child(inspector, "FilterVariables"))) {
            variables.put(StandInServer.text(StandInServer.child(v, "Name")), StandInServer.text(StandInServer.child(v, "Value")));
        }
        Element resources = StandInServer.child(request.mOperation, "ResourcesInspector");
        boolean withEntities = !"true".equals(request.param("ExcludedEntities"));
        Supplier<String> build = () -> {
            Pkg pkg = new Pkg(request.mHost);
            pkg.ownerResources("Applications", "VersionId", "app", app.getAttribute("versionId"),
                    date(StandInServer.firstElement(StandInServer.child(resources, "AppVersionResources")), null));
            pkg.ownerResources("Layouts", "Id", "layout", app.getAttribute("layout"),
                    date(StandInServer.firstElement(StandInServer.child(resources, "AppLayoutResources")), null));
            if (withEntities) pkg.entities(clientId, app, entityDates, variables);
            return publish(pkg.zip(), request.mHost);
        };
        if (!key) return value(request, "GetUpdateFileByApp", build.get());
        String k = UUID.randomUUID().toString();
        mPackages.put(k, CompletableFuture.supplyAsync(build, mServer.mExecutor));
        return value(request, "GetUpdateFileKeyByApp", k);
    }

    /** Code 1 (running) while the package is being built, then 2 with its URL; 0 for an unknown key. */
    String getUpdateFileUrl(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        mServer.session(request);
        CompletableFuture<String> pkg = mPackages.get(request.param("value"));
        StandInServer.Xml x = new StandInServer.Xml().open("GetUpdateFileURLResponse", "xmlns", request.mNamespace);
        if (pkg == null) {
            x.element("Code", 0).element("Message", "Package not found").element("Step", 0).element("Total", 0);
        } else if (!pkg.isDone()) {
            x.element("Code", 1).element("Message", "").element("Step", 1).element("Total", 2);
        } else {
            x.element("Code", 2).element("Message", pkg.join()).element("Step", 2).element("Total", 2);
        }
        return x.close().toString();
    }

    static String value(StandInServer.SoapRequest request, String operation, String value) {
        return new StandInServer.Xml().open(operation + "Response", "xmlns", request.mNamespace).element("value", value).close().toString();
    }

    static String date(Element parent, String name) {
        Element e = name == null ? parent : StandInServer.child(parent, name);
        return e == null ? null : StandInServer.text(StandInServer.child(e, "SynchronizationDate"));
    }

    String publish(byte[] zip, String host) {
        String name = UUID.randomUUID() + ".zip";
        mServer.mRestRoutes.put("GET packages/" + name, (exchange, body) -> StandInServer.send(exchange, 200, "application/octet-stream", zip));
        return "http://" + host + "/apiRest/packages/" + name;
    }

    /** An update package being built: metadata.json and the files it lists. */
    final class Pkg {
        final String mHost;
        final long mNow = System.currentTimeMillis();
        final Map<String, byte[]> mEntries = new LinkedHashMap<>();
        final Map<String, String> mMeta = new LinkedHashMap<>();
        boolean mChanged;

        Pkg(String host) {
            mHost = host;
        }

        /** "Key": {Date, AllIds, ResourceUpdates} of a group's resources changed after the date (none or a year 3000 date: all). */
        void resources(String key, String group, String owner, String date) {
            if (date == null && owner == null) return;
            mMeta.put(key, resourceJson(group, owner, date));
        }

        void ownerResources(String key, String idName, String group, String owner, String date) {
            mMeta.put(key, "[{\"" + idName + "\":" + owner + ",\"Resources\":" + resourceJson(group, owner, date) + "}]");
        }

        String resourceJson(String group, String owner, String date) {
            long from = date == null || date.startsWith("3000") ? Long.MIN_VALUE : parseDate(date);
            StringBuilder ids = new StringBuilder(), updates = new StringBuilder();
            for (Res res : mResources) {
                if (!res.mGroup.equals(group) || owner != null && !owner.equals(res.mOwner)) continue;
                ids.append(ids.length() > 0 ? "," : "").append(res.mId);
                if (res.mDate > from) {
                    String path = "res\\" + res.mId;
                    mEntries.put("res/" + res.mId, res.content(mHost));
                    updates.append(updates.length() > 0 ? "," : "").append("{\"Id\":").append(res.mId)
                            .append(",\"Path\":").append(StandInServer.json(path)).append(",\"Name\":")
                            .append(StandInServer.json(res.mName)).append(",\"Mime\":").append(StandInServer.json(res.mMime));
                    if (res.mLanguageId != null) updates.append(",\"LanguageId\":").append(res.mLanguageId);
                    updates.append('}');
                    mChanged = true;
                }
            }
            return "{\"Date\":" + StandInServer.json(format(mNow, NET_DATE)) + ",\"AllIds\":[" + ids + "],\"ResourceUpdates\":[" + updates + "]}";
        }

        /** Entity pages data\ID\1..n of 100 rows each. */
        void entities(String clientId, Element app, Map<String, String> dates, Map<String, String> variables) {
            StringBuilder meta = new StringBuilder();
            Element principal = StandInServer.child(app, "principal");
            Map<String, List<Map<String, String>>> selected = new LinkedHashMap<>();
            for (Element e : ApplicationsOperations.entities(app)) {
                String date = dates.get(e.getAttribute("id"));
                List<Map<String, String>> rows = new ArrayList<>(), kept = new ArrayList<>();
                for (Map<String, String> row : mServer.mRows.read(clientId, e.getAttribute("name"))) {
                    if (!included(e, row, principal, selected, variables)) continue;
                    boolean deleted = "D".equals(row.get(ROW_OPERATION));
                    if (!deleted) kept.add(row);
                    if (date != null ? Long.parseLong(row.get(ROW_DATE)) > parseDate(date) : !deleted) rows.add(row);
                }
                selected.put(e.getAttribute("name"), kept);
                String path = "data\\" + e.getAttribute("id");
                for (int page = 0; page * 100 < rows.size(); page++) {
                    List<Map<String, String>> part = rows.subList(page * 100, Math.min(rows.size(), page * 100 + 100));
                    mEntries.put("data/" + e.getAttribute("id") + "/" + (page + 1), pageJson(e, part, rows.size()));
                }
                meta.append(meta.length() > 0 ? "," : "").append("{\"Id\":").append(e.getAttribute("id"))
                        .append(",\"Path\":").append(StandInServer.json(path)).append(",\"Date\":")
                        .append(StandInServer.json(format(mNow, NET_DATE))).append('}');
            }
            mMeta.put("Entities", "[" + meta + "]");
        }

        /** The principal by its default filter, a child by its parent's rows so kept (not deleted), a master whole. */
        boolean included(Element e, Map<String, String> row, Element principal, Map<String, List<Map<String, String>>> selected,
                         Map<String, String> variables) {
            if (e == principal && !e.getAttribute("filter").isEmpty()) {
                String[] f = e.getAttribute("filter").split("\\|", -1);
                String value = variables.getOrDefault(f[2], f[2]);
                return matches(row, f[0], f[1], value);
            }
            if (e.getTagName().equals("child")) {
                Element parent = (Element) e.getParentNode();
                for (Map<String, String> p : selected.getOrDefault(parent.getAttribute("name"), new ArrayList<>())) {
                    if (String.valueOf(p.get(e.getAttribute("source"))).equals(row.get(e.getAttribute("destination")))) return true;
                }
                return false;
            }
            return true;
        }

        byte[] pageJson(Element e, List<Map<String, String>> rows, int total) {
            StringBuilder json = new StringBuilder("{\"Data\":{\"Data\":[");
            for (int i = 0; i < rows.size(); i++) {
                json.append(i > 0 ? "," : "").append('{');
                int c = 0;
                for (Map.Entry<String, String> col : rows.get(i).entrySet()) {
                    String value = col.getKey().equals(ROW_DATE) ? format(Long.parseLong(col.getValue()), AMP_DATE) : col.getValue();
                    json.append(c++ > 0 ? "," : "").append(StandInServer.json(col.getKey())).append(':').append(StandInServer.json(value));
                }
                json.append('}');
            }
            return json.append("]},\"RegCount\":").append(total).append('}').toString().getBytes(StandardCharsets.UTF_8);
        }

        byte[] zip() {
            StringBuilder meta = new StringBuilder("{");
            for (Map.Entry<String, String> e : mMeta.entrySet()) {
                meta.append(meta.length() > 1 ? "," : "").append(StandInServer.json(e.getKey())).append(':').append(e.getValue());
            }
            mEntries.put("metadata.json", meta.append('}').toString().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : mEntries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }

    /*---------------- model and dates ----------------*/

    static final class Res {
        final String mGroup, mOwner, mId, mName, mMime, mLanguageId;
        byte[] mContent;
        long mDate;

        Res(Element e) {
            mGroup = e.getAttribute("group");
            mOwner = e.getAttribute("owner");
            mId = e.getAttribute("id");
            mName = e.getAttribute("name");
            mMime = e.getAttribute("mime");
            mLanguageId = e.hasAttribute("languageId") ? e.getAttribute("languageId") : null;
            try { // file: a project file (named from the data file's folder) served as it is
                mContent = e.hasAttribute("file") ? java.nio.file.Files.readAllBytes(java.nio.file.Path.of(java.net.URI.create(
                        e.getOwnerDocument().getDocumentURI())).resolveSibling(e.getAttribute("file"))) : Base64.getDecoder().decode(e.getTextContent().trim());
            } catch (java.io.IOException x) {
                throw new java.io.UncheckedIOException(x);
            }
            mDate = parseDate(e.getAttribute("date"));
        }

        /** The content, with {server} replaced by the address the app reached the server by. */
        byte[] content(String host) {
            return new String(mContent, StandardCharsets.UTF_8).contains("{server}")
                    ? new String(mContent, StandardCharsets.UTF_8).replace("{server}", "http://" + host).getBytes(StandardCharsets.UTF_8)
                    : mContent;
        }
    }

    /** Milliseconds of a date in the forms the app sends; 0 (the epoch) when absent or unreadable. */
    static long parseDate(String text) {
        if (text == null || text.isEmpty()) return 0;
        for (String pattern : new String[]{NET_DATE, "yyyy-MM-dd'T'HH:mm:ss", AMP_DATE, "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                java.util.Date date = format.parse(text.trim(), position);
                if (date != null && position.getIndex() == text.trim().length()) return date.getTime();
            } catch (IllegalArgumentException ignored) {
            }
        }
        return 0;
    }

    static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new java.util.Date(millis));
    }
}
