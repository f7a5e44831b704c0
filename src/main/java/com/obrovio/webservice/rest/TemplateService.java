/*
 * Client for template-related REST endpoints. Each public method gets a Retrofit proxy of
 * ITemplate from the inherited getService and sends the token's string as the Authorization
 * header. It runs the call synchronously on the calling thread with execute. Any response outside
 * 2xx is turned into an exception by the inherited getException and thrown. Otherwise the parsed
 * body is returned; for two methods the template id is first stamped onto it.
 */
package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.fieldservices.TemplateTaskMobileContract;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;
import com.obrovio.webservice.rest.request.GetGroupElementByTemplateIdRequest;
import com.obrovio.webservice.rest.request.GetTemplateAllMobileRequest;
import com.obrovio.webservice.rest.request.GetTemplateTaskAllMobileRequest;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class TemplateService extends RestService {

    /**
     * The URL is passed to RestService unchanged.
     */
    public TemplateService(String soapURL){
        super(soapURL);
    }

    /**
     * Endpoint paths are relative to the service's base URL. The task-list lookup uses GET with
     * the id in the path, while the others POST a request object as the body.
     */
    public interface ITemplate {

        @GET("GetTemplateListTaskbyID_Template/{id}")
        public Call<TemplateTaskMobileContract> getTemplateListTaskByIdTemplate(@Header("Authorization") String authorization ,  @Path("id") long idTemplate );

        @POST("GetGroupElementbyID_GroupElementTemplate")
        public Call<TemplateGroupElementContract > getGoupElementTemplate(
                @Header("Authorization") String authorization,
                @Body GetGroupElementByTemplateIdRequest request);

        @POST("GetTemplateAllMobile")
        public Call< ArrayList<TemplateMobileContract> > getTemplateAllMobile(
                @Header("Authorization") String authorization,
                @Body GetTemplateAllMobileRequest request);

        @POST("GetTemplateTaskAllMobile")
        public Call< ArrayList<TaskMobileContract> > getTemplateTaskAllMobile(
                @Header("Authorization") String authorization,
                @Body GetTemplateTaskAllMobileRequest request);
    }

    /**
     * count and idTemplate travel only inside the POST body. The server's list is returned as
     * parsed, with nothing set on its items.
     */
    public ArrayList<TemplateMobileContract> getTemplateAllMobile(SecurityToken token , int count , long idTemplate) throws  Exception{
        ITemplate services = (ITemplate) getService(ITemplate.class);

        GetTemplateAllMobileRequest request = new GetTemplateAllMobileRequest(count , idTemplate);

        Call<ArrayList<TemplateMobileContract>> call = services.getTemplateAllMobile(token.getToken() , request);

        Response<ArrayList<TemplateMobileContract>> response = call.execute();
        if(!response.isSuccessful()){
            throw getException(response);
        }
        return response.body();
    }

    /**
     * The server wraps the tasks in a container. This method unwraps it and returns only the task
     * list, or null when the response has no body.
     */
    public ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(SecurityToken token , long idTemplate) throws  Exception{
        ITemplate services = (ITemplate) getService(ITemplate.class);
        Call<TemplateTaskMobileContract> call = services.getTemplateListTaskByIdTemplate(token.getToken() , idTemplate);

        Response<TemplateTaskMobileContract> response = call.execute();
        if(!response.isSuccessful()){
            throw getException(response);
        }
        TemplateTaskMobileContract templateTaskMobileContract = response.body();
        if (templateTaskMobileContract != null)
        {
            // Tasks get the id the response reports, not the idTemplate argument. For example, a
            // container with id 7 and two tasks returns both tasks with template id 7.
            long idTemplate1 = templateTaskMobileContract.getId();
            ArrayList<TaskMobileContract> tareas = templateTaskMobileContract.getTasks();

            // A null or empty list is returned as it is, without stamping.
            if (tareas != null && tareas.size() > 0)
            {
                for(TaskMobileContract tarea: tareas)
                {
                    tarea.setIdTemplate(idTemplate1);
                }
            }
            return tareas;



        }
        else
            return null;

    }


    public TemplateGroupElementContract getGroupElementTemplate(SecurityToken token , long idTemplate ,long idGroupElement) throws  Exception{
        ITemplate services = (ITemplate) getService(ITemplate.class);


        // The request takes the group element id first and the template id second, the reverse of
        // this method's parameter order.
        GetGroupElementByTemplateIdRequest idRequest = new GetGroupElementByTemplateIdRequest(idGroupElement,idTemplate );


        Call<TemplateGroupElementContract> call = services.getGoupElementTemplate(token.getToken() , idRequest);

        Response<TemplateGroupElementContract> response = call.execute();
        if(!response.isSuccessful()){
            throw getException(response);
        }

        TemplateGroupElementContract groupElementContract =  response.body();
        // Here, unlike the task list, the template id comes from the argument, because it is set
        // after parsing.
        groupElementContract.setIdTemplate(idTemplate);
        return groupElementContract;

    }

    /**
     * Same flow as getTemplateAllMobile. It returns the tasks directly, without the id stamping
     * that getTemplateListTaskByIdTemplate does.
     */
    public ArrayList<TaskMobileContract> getTemplateTaskAllMobile(SecurityToken token , int count , long idTemplate) throws  Exception{
        ITemplate services = (ITemplate) getService(ITemplate.class);

        GetTemplateTaskAllMobileRequest request = new GetTemplateTaskAllMobileRequest(count , idTemplate);

        Call<ArrayList<TaskMobileContract>> call = services.getTemplateTaskAllMobile(token.getToken() , request);

        Response<ArrayList<TaskMobileContract>> response = call.execute();
        if(!response.isSuccessful()){
            throw getException(response);
        }
        return response.body();
    }


}
