/*
 * Stand-in for the server's field-services REST service (apiFieldServices), as the app's
 * TemplateService and WebServiceManager.FieldServicesService call it (token in the Authorization
 * header, JSON bodies with the app's field names):
 *   POST GetTemplateAllMobile {count: corrective, idTemplate: element id}   the templates of that kind
 *                                                                          that apply to the element
 *   POST GetTemplateTaskAllMobile {count: corrective, idTemplate}          the template's tasks
 *   POST GetGroupElementbyID_GroupElementTemplate {idGroupElement, idTemplate}  the group's elements
 *   GET  GetTemplateListTaskbyID_Template/{id}                             {Id, Tasks}
 *   GET  GetAttachmentbyID_Owner/{id}                                      an element's attachments
 *   GET  GetAttachmentbyID/{id}                                            one attachment with its
 *                                                                          content (File, bytes)
 *   POST CreateJobMobile NewJobMobileContract                              stores the job, answers
 *                                                                          its id
 * Errors: a non-2xx status with a RestServiceError body {code, message, messageKey}.
 * Seed (server-data.xml, per client): fsTemplate, fsTask, fsElement, fsGroup, fsAttachment.
 */
package com.obrovio.server;

import com.obrovio.server.StandInServer.Client;
import com.obrovio.server.StandInServer.Session;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class FieldServicesOperations {

    static final String JSON = "application/json; charset=utf-8";

    final StandInServer mServer;

    /** Jobs created, by id (all clients). */
    final Map<Long, Map<String, String>> mJobs = new LinkedHashMap<>();
    final AtomicLong mNextJobId = new AtomicLong(5000);

    /** The running server's (for tests and the bridge script). */
    static volatile FieldServicesOperations sInstance;

    FieldServicesOperations(StandInServer server) {
        mServer = server;
    }

    void register() {
        sInstance = this;
        mServer.mRestRoutes.put("POST GetTemplateAllMobile", (ex, body) -> templates(ex, body));
        mServer.mRestRoutes.put("POST GetTemplateTaskAllMobile", (ex, body) -> tasks(ex, body));
        mServer.mRestRoutes.put("POST GetGroupElementbyID_GroupElementTemplate", (ex, body) -> group(ex, body));
        mServer.mRestRoutes.put("GET GetTemplateListTaskbyID_Template/{id}", (ex, body) -> templateTasks(ex));
        mServer.mRestRoutes.put("GET GetAttachmentbyID_Owner/{id}", (ex, body) -> attachments(ex));
        mServer.mRestRoutes.put("GET GetAttachmentbyID/{id}", (ex, body) -> attachment(ex));
        mServer.mRestRoutes.put("POST CreateJobMobile", (ex, body) -> createJob(ex, body));
    }

    /*---------------- routes ----------------*/

    void templates(HttpExchange ex, byte[] body) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        Map<String, String> request = StandInServer.jsonMembers(body);
        StringBuilder out = new StringBuilder("[");
        for (Element t : StandInServer.children(client.mData, "fsTemplate")) {
            if (t.getAttribute("corrective").equals(request.get("count"))
                    && ids(t.getAttribute("elements")).contains(request.get("idTemplate"))) {
                out.append(out.length() > 1 ? "," : "").append(template(t));
            }
        }
        StandInServer.send(ex, 200, JSON, out.append("]").toString());
    }

    void tasks(HttpExchange ex, byte[] body) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        Map<String, String> request = StandInServer.jsonMembers(body);
        StandInServer.send(ex, 200, JSON, tasks(client, request.get("idTemplate"), request.get("count")));
    }

    void templateTasks(HttpExchange ex) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        String id = lastSegment(ex);
        if (find(client, "fsTemplate", id) == null) {
            error(ex, 404, "Plantilla no encontrada: " + id, "TemplateNotFound");
            return;
        }
        StandInServer.send(ex, 200, JSON, "{\"Id\":" + id + ",\"Tasks\":" + tasks(client, id, null) + "}");
    }

    void group(HttpExchange ex, byte[] body) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        Map<String, String> request = StandInServer.jsonMembers(body);
        Element group = null;
        for (Element g : StandInServer.children(client.mData, "fsGroup")) {
            if (g.getAttribute("id").equals(request.get("idGroupElement")) && g.getAttribute("template").equals(request.get("idTemplate"))) {
                group = g;
            }
        }
        if (group == null) {
            error(ex, 404, "Grupo no encontrado: " + request.get("idGroupElement"), "GroupElementNotFound");
            return;
        }
        StringBuilder elements = new StringBuilder("[");
        for (String id : ids(group.getAttribute("elements"))) {
            Element e = find(client, "fsElement", id);
            elements.append(elements.length() > 1 ? "," : "").append("{\"Id\":").append(id)
                    .append(",\"Name\":").append(StandInServer.json(e.getAttribute("name"))).append("}");
        }
        StandInServer.send(ex, 200, JSON, "{\"Id\":" + group.getAttribute("id") + ",\"IdTemplate\":" + group.getAttribute("template")
                + ",\"Description\":" + StandInServer.json(group.getAttribute("description")) + ",\"Elements\":" + elements + "]}");
    }

    /** The owner's attachments, without their content. */
    void attachments(HttpExchange ex) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        String owner = lastSegment(ex);
        StringBuilder out = new StringBuilder("[");
        for (Element a : StandInServer.children(client.mData, "fsAttachment")) {
            if (a.getAttribute("owner").equals(owner)) {
                out.append(out.length() > 1 ? "," : "").append(attachment(a, false));
            }
        }
        StandInServer.send(ex, 200, JSON, out.append("]").toString());
    }

    void attachment(HttpExchange ex) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        String id = lastSegment(ex);
        Element a = find(client, "fsAttachment", id);
        if (a == null) {
            error(ex, 404, "Adjunto no encontrado: " + id, "AttachmentNotFound");
            return;
        }
        StandInServer.send(ex, 200, JSON, attachment(a, true));
    }

    /** Checks the job against the templates, tasks and elements, stores it and answers its id. */
    void createJob(HttpExchange ex, byte[] body) throws IOException {
        Client client = client(ex);
        if (client == null) return;
        Map<String, String> job = StandInServer.jsonMembers(body);
        Element template = find(client, "fsTemplate", job.get("TemplateId"));
        Element task = find(client, "fsTask", job.get("TaskId"));
        if (job.get("DateStartJob") == null || job.get("DateStartJob").isEmpty()) {
            error(ex, 400, "Falta la fecha de inicio", "JobStartDateRequired");
        } else if (template == null) {
            error(ex, 400, "Plantilla no encontrada: " + job.get("TemplateId"), "TemplateNotFound");
        } else if (task == null || !task.getAttribute("template").equals(template.getAttribute("id"))) {
            error(ex, 400, "La tarea no es de la plantilla: " + job.get("TaskId"), "TaskNotInTemplate");
        } else if (!ids(template.getAttribute("elements")).contains(job.get("ElementId"))) {
            error(ex, 400, "La plantilla no se aplica al elemento: " + job.get("ElementId"), "ElementNotInTemplate");
        } else {
            long id = mNextJobId.incrementAndGet();
            job.put("Id", String.valueOf(id));
            job.put("Client", client.mId);
            synchronized (mJobs) {
                mJobs.put(id, job);
            }
            StandInServer.send(ex, 200, JSON, String.valueOf(id));
        }
    }

    /** A stored job's fields (tests, the bridge script); null when there is none with that id. */
    public static Map<String, String> job(long id) {
        FieldServicesOperations ops = sInstance;
        if (ops == null) return null;
        synchronized (ops.mJobs) {
            return ops.mJobs.get(id);
        }
    }

    /*---------------- helpers ----------------*/

    /** The client of the Authorization token's session; answers 401 and gives null without one. */
    Client client(HttpExchange ex) throws IOException {
        Session session = mServer.restSession(ex);
        return session != null ? session.mClient : null;
    }

    static void error(HttpExchange ex, int status, String message, String messageKey) throws IOException {
        StandInServer.error(ex, status, StandInServer.GENERIC_ERROR, message, messageKey);
    }

    /** The tasks of a template, of one kind (corrective) or all when null. */
    static String tasks(Client client, String templateId, String corrective) {
        StringBuilder out = new StringBuilder("[");
        for (Element t : StandInServer.children(client.mData, "fsTask")) {
            if (t.getAttribute("template").equals(templateId) && (corrective == null || t.getAttribute("corrective").equals(corrective))) {
                out.append(out.length() > 1 ? "," : "").append("{\"Id\":").append(t.getAttribute("id"))
                        .append(",\"Name\":").append(StandInServer.json(t.getAttribute("name")))
                        .append(",\"IdTemplate\":").append(templateId)
                        .append(",\"Corrective\":").append(t.getAttribute("corrective")).append("}");
            }
        }
        return out.append("]").toString();
    }

    static String template(Element t) {
        return "{\"Id\":" + t.getAttribute("id") + ",\"Name\":" + StandInServer.json(t.getAttribute("name"))
                + ",\"Corrective\":" + t.getAttribute("corrective") + "}";
    }

    /** File goes as Gson writes a byte[]: an array of numbers. */
    static String attachment(Element a, boolean withFile) {
        StringBuilder out = new StringBuilder("{\"Id\":").append(a.getAttribute("id"))
                .append(",\"Name\":").append(StandInServer.json(a.getAttribute("name")))
                .append(",\"Mime\":").append(StandInServer.json(a.getAttribute("mime")))
                .append(",\"IdOwner\":").append(a.getAttribute("owner"));
        if (withFile) {
            byte[] file = Base64.getDecoder().decode(a.getTextContent().trim());
            out.append(",\"File\":[");
            for (int i = 0; i < file.length; i++) out.append(i > 0 ? "," : "").append(file[i]);
            out.append("]");
        }
        return out.append("}").toString();
    }

    static Element find(Client client, String kind, String id) {
        for (Element e : StandInServer.children(client.mData, kind)) {
            if (e.getAttribute("id").equals(id)) return e;
        }
        return null;
    }

    static List<String> ids(String list) {
        return new ArrayList<>(Arrays.asList(list.trim().split("\\s+")));
    }

    static String lastSegment(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
