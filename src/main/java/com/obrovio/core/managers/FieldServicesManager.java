/*
 * Downloads field-service data (templates, tasks, group elements, attachments) through
 * ServiceManager and stores it through the DatabaseManager that Global supplies. Each public
 * method is one download-then-store step, keyed by owner or template id, and no state is kept
 * between calls. Attachment syncing also drops stored attachment rows and files that the service
 * no longer returns. A single downloaded attachment has its bytes written to a per-owner directory
 * before its row is stored.
 */
package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FieldServicesManager {

    /**
     * For each template, a group record is built with its id from getGroupId and one element for
     * the owner, then inserted. The corrective flag is stamped on the template. All templates are
     * inserted in one batch after the loop, and nothing is inserted when the list is null or
     * empty.
     */
    public static void downloadAndInsertTemplates(int corrective, long id_owner) throws Exception {
        ArrayList<TemplateMobileContract> templates = ServiceManager.getTemplateAllMobile(corrective, id_owner);
        DatabaseManager db = Global.getDatabaseManager();
        if(templates != null && templates.size() > 0){
            for(TemplateMobileContract tmc:templates){
                long IdTemplateOwner = db.getGroupId(id_owner,tmc.getId());
                TemplateGroupElementContract template = new TemplateGroupElementContract();
                template.setId(IdTemplateOwner);
                template.setIdTemplate(tmc.getId());
                template.setDescription("");
                template.setElements(new ArrayList<>());
                template.getElements().add(new ElementContract(id_owner,""));
                db.insertGroupElements(template);
                tmc.setCorrective(corrective);
            }
            db.insertTemplates(templates);
        }
    }

    public static void downloadAndInsertTasks(int corrective, long id_template) throws Exception {
        ArrayList<TaskMobileContract> tasks = ServiceManager.getTemplateTaskAllMobile(corrective, id_template);
        if(tasks != null && tasks.size() > 0){
            for(TaskMobileContract tmc:tasks){
                tmc.setIdTemplate(id_template);
                tmc.setCorrective(corrective);
            }
        }
        // The inserts sit outside the check above, so they are reached with whatever list came
        // back, including an empty or null one.
        DatabaseManager db = Global.getDatabaseManager();
        db.insertTasks(tasks);
        db.insertTemplateTask(id_template,tasks);
    }

    public static void downloadAndInsertElements(long id_template, long id_owner) throws Exception{
        TemplateGroupElementContract template = ServiceManager.getGroupElementTemplate(id_owner, id_template);
        DatabaseManager db = Global.getDatabaseManager();
        // The group row is inserted before the elements it holds.
        db.insertGroupElements(template);
        db.insertElements(template.getElements());
    }

    public static void downloadAndInsertAttachments(long id_owner) throws Exception {
        ArrayList<Attachment> attachments = ServiceManager.getAttachmentByOwnerID(id_owner);
        for(Attachment attachment : attachments){
            attachment.setIdOwner(id_owner);
        }
        // This runs before the insert, so the comparison is against rows already stored, not the
        // ones just downloaded.
        deleteMissingAttachments(id_owner, attachments);
        DatabaseManager db = Global.getDatabaseManager();
        db.insertAttachments(attachments);
    }

    public static void downloadAndInsertAttachment(long id_attachment, long id_owner) throws Exception {
        Attachment attachment = ServiceManager.getAttachmentByID(id_attachment);
        attachment.setIdOwner(id_owner);
        // Saving first lets the stored row carry the file path, with the bytes cleared once the
        // write succeeds.
        saveAttachment(attachment);
        DatabaseManager db = Global.getDatabaseManager();
        ArrayList<Attachment> atts = new ArrayList<>(Arrays.asList(attachment));
        db.insertAttachments(atts);
    }

    private static void saveAttachment(Attachment att){

        // Nothing is written when the attachment or its bytes are null.
        if(att != null && att.getFile() != null){
            String APPID = Global._App.getIdApplication().getValue().toString();
            String absolutePath = Path.getBlobsFieldServicesDir(APPID);
            String id_owner = String.valueOf(att.getIdOwner());
            // Files land at blobs dir/owner id/attachment name, so one owner's attachments share a
            // directory.
            String dirPath = String.format("%s/%s",absolutePath,id_owner);
            if(!FilesUtil.exists(dirPath)){
                FilesUtil.createDirectory(dirPath,false,true);
            }
            String filePath = String.format("%s/%s",dirPath,att.getName());
            FileOutputStream attachmentOutput;
            try {
                attachmentOutput = new FileOutputStream(filePath);
                attachmentOutput.write(att.getFile());
                attachmentOutput.close();
                // The path is set and the bytes are dropped only after a successful write. On
                // IOException the trace is printed, nothing is thrown, and the row keeps its bytes
                // with no path.
                att.setPath(filePath);
                att.setFile(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteMissingAttachments(long id_owner, ArrayList<Attachment> relative){
        DatabaseManager db = Global.getDatabaseManager();
        ArrayList<Attachment> actual = db.getAttachmentsByOwnerId(id_owner);
        // If the service returned no attachments, nothing is deleted.
        if(relative != null && relative.size() > 0 && actual != null && actual.size() > 0){
            for(Attachment a : actual){
                int i = 0;
                for( ;i < relative.size();i++){
                    if(a.getId() == relative.get(i).getId()){
                        break;
                    }
                }
                // For example, with stored ids 1, 2, 3 and downloaded ids 1, 3, the search for id
                // 2 ends with i equal to 2, the list size, so id 2's row and file are removed.
                if(i == relative.size()){//si se recorre toda la lista es pq no hay match
                    db.deleteAttachmentById(a.getId());
                    deleteAttachmentFile(a.getPath());
                }
            }
        }
    }

    private static void deleteAttachmentFile(String path){
        if(FilesUtil.exists(path)) {
            String dir = new File(path).getParent();
            FilesUtil.deleteFile(path);
            // The owner directory is removed once its last file is gone.
            if (dir != null && new File(dir).list().length == 0) FilesUtil.deleteDirectory(dir);
        }
    }

}
