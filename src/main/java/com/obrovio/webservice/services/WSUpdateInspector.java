/*
 * Calls inspector and update-file operations on a SOAP web service inherited from WebService. Each
 * public method builds an EnvelopeRequest with the caller's SecurityToken in a header, sends it
 * with invoke, and copies back any new token the response header carries. It then parses the
 * response XML with a Serializer and deserializes it into a response object. The two synchronize
 * methods return nothing: they overwrite the entities and resources objects the caller passed in,
 * so those act as both input and output. The update-file methods return a string or a URL response
 * object.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.data.services.inspector.ResourcesLayoutConfig;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.GetUpdateFileUrlResponse;
import com.obrovio.webservice.responses.StringResponse;
import com.obrovio.webservice.responses.UpdateInspectorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class WSUpdateInspector extends WebService {

    public WSUpdateInspector(String urlServicio, String urlWS, String password) {
        super(urlServicio, urlWS, password);
    }

    /**
     * Sends the caller's entity and resource lists and replaces their contents with what the
     * service returns, so the same objects hold the server's answer after the call.
     */
    public void getElementsToSynchronize(SecurityToken securityToken, EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException {
        EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorInfo");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://services.example/services");
        request.addObject("Entities", entities, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
        request.addObject("Resources", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        EnvelopeResponse response = invoke(request, "GetElementsToSynchronize");
        UpdateInspectorResponse updateInspector = new UpdateInspectorResponse();
        // getNewToken yields an empty string when the header or its value is absent, and in that
        // case the token already held is kept.
        String token = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!token.equals(""))
            securityToken.setToken(token);

        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        updateInspector.deserialize(serializer.getPropertyList());

        // This path dereferences the returned entities and resources without a null check, so the
        // response is expected to contain both.
        entities.setEntities(updateInspector.getEntities().getEntities());

        resources.setAppLayoutResources(updateInspector.getResources().getAppLayoutResources());
        resources.setAppVersionResources(updateInspector.getResources().getAppVersionResources());
        resources.setClientResources(updateInspector.getResources().getClientResources());
        resources.setLanguageResources(updateInspector.getResources().getLanguageResources());
        resources.setPlatformResources(updateInspector.getResources().getPlatformResources());
    }

    /**
     * Same round trip as getElementsToSynchronize with an extra Config object. It also moves
     * application ids from the request's entities onto the returned ones before storing them.
     */
    public void getElementsToSynchronizeWithDetail(SecurityToken securityToken, ResourcesLayoutConfig config, EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException {
        EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorInfoWithDetailRequest");

        request.addHeader("SecurityToken", securityToken.getToken(), "http://services.example/services");
        request.addObject("Config", config, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
        request.addObject("Entities", entities, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
        request.addObject("Resources", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        EnvelopeResponse response = invoke(request, "GetElementsToSynchronizeWithDetail");
        UpdateInspectorResponse updateInspector = new UpdateInspectorResponse();
        String token = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!token.equals(""))
            securityToken.setToken(token);

        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        updateInspector.deserialize(serializer.getPropertyList());

        // Carry the application ids of the requested entities over to the returned ones
        EntitiesInspectorList newEntities = updateInspector.getEntities();
        if (newEntities != null) {
            int entitiesSize = newEntities.size();
            for (int i = 0; i < entitiesSize; i++) {
                // Pairs entries by index, so the caller's list must be at least as long as the
                // returned one and in the same order. For example, with 3 returned entries,
                // requested entries 0, 1 and 2 lend their app ids to returned entries 0, 1 and 2.
                newEntities.get(i).setAppId(entities.get(i).getAppId());
            }
        }

        // Skipped when newEntities was null above, so the caller's entities stay as they were.
        if (newEntities != null)
            entities.setEntities(newEntities.getEntities());

        resources.setAppLayoutResources(updateInspector.getResources().getAppLayoutResources());
        resources.setAppVersionResources(updateInspector.getResources().getAppVersionResources());
        resources.setClientResources(updateInspector.getResources().getClientResources());
        resources.setLanguageResources(updateInspector.getResources().getLanguageResources());
        resources.setPlatformResources(updateInspector.getResources().getPlatformResources());
    }

    public String getUpdateFile(SecurityToken securityToken, EntityUpdateInspector[] entities, ResourcesInspectorGroup resources, int languageCode, int updateFileUploadedDataType) throws SoapException, IOException {
        EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorFileRequest");

        request.addHeader("SecurityToken", securityToken.getToken(), "http://services.example/services");
        // The array is wrapped in a new ArrayList for addList. A null array leaves the Entities
        // element out of the request.
        if (entities != null)
            request.addList("Entities", new ArrayList<>(Arrays.asList(entities)), "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        // LanguageID and UpdateFileUrlType are always sent, while Entities and Resources are sent
        // only when non-null.
        request.addParam("LanguageID", String.valueOf(languageCode));

        if (resources != null)
            request.addObject("Resources", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        request.addParam("UpdateFileUrlType", String.valueOf(updateFileUploadedDataType));

        EnvelopeResponse response = invoke(request, "GetUpdateFile");
        String token = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!token.equals(""))
            securityToken.setToken(token);

        StringResponse stringResponse = new StringResponse();
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        stringResponse.deserialize(serializer.getPropertyList());

        return stringResponse.getValue();
    }

    /**
     * Convenience overload that asks for the update file itself (isKey false).
     */
    public String getUpdateFileByApp(SecurityToken securityToken, ApplicationsInspector applicationsInspector, ResourcesInspectorGroup resourcesInspector, int languageCode, int platformCode, boolean timezone, int updateBlobsMode, int updateFileUrlDataType, boolean onlyExcludedEntities) throws SoapException, IOException {
        return getUpdateFileByApp(securityToken, applicationsInspector, resourcesInspector, languageCode, platformCode, timezone, updateBlobsMode, updateFileUrlDataType, onlyExcludedEntities, false);
    }

    /**
     * Convenience overload that asks for a key instead (isKey true). The request body is identical
     * and only the invoked operation name differs.
     */
    public String getUpdateFileKeyByApp(SecurityToken securityToken, ApplicationsInspector applicationsInspector, ResourcesInspectorGroup resourcesInspector, int languageCode, int platformCode, boolean timezone, int updateBlobsMode, int updateFileUrlDataType, boolean onlyExcludedEntities) throws SoapException, IOException {
        return getUpdateFileByApp(securityToken, applicationsInspector, resourcesInspector, languageCode, platformCode, timezone, updateBlobsMode, updateFileUrlDataType, onlyExcludedEntities, true);
    }

    public String getUpdateFileByApp(SecurityToken securityToken, ApplicationsInspector applicationsInspector, ResourcesInspectorGroup resourcesInspector, int languageCode, int platformCode, boolean timezone, int updateBlobsMode, int updateFileUrlDataType, boolean onlyExcludedEntities, boolean isKey) throws SoapException, IOException {
        // For example, isKey true invokes GetUpdateFileKeyByApp, while false invokes
        // GetUpdateFileByApp. Both use an UpdateInspectorFileAppRequest envelope.
        String method = isKey ? "GetUpdateFileKeyByApp" : "GetUpdateFileByApp";
        EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorFileAppRequest");

        request.addHeader("SecurityToken", securityToken.getToken(), "http://services.example/services");
        if (applicationsInspector != null)
            request.addObject("ApplicationsInspector", applicationsInspector, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        request.addParam("LanguageID", String.valueOf(languageCode));
        request.addParam("PlatformID", String.valueOf(platformCode));

        if (resourcesInspector != null)
            request.addObject("ResourcesInspector", resourcesInspector, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        // Booleans and ints are sent as their String.valueOf text, so timezone becomes "true" or
        // "false".
        request.addParam("TimeZone", String.valueOf(timezone));
        request.addParam("UpdateBlobsMode", String.valueOf(updateBlobsMode));
        request.addParam("UpdateFileUrlType", String.valueOf(updateFileUrlDataType));

        // ExcludedEntities is added only when the flag is true. A false flag omits the parameter
        // instead of sending "false".
        if (onlyExcludedEntities) {
            request.addParam("ExcludedEntities", "true");
        }

        EnvelopeResponse response = invoke(request, method);
        String token = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!token.equals(""))
            securityToken.setToken(token);

        StringResponse stringResponse = new StringResponse();
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        stringResponse.deserialize(serializer.getPropertyList());

        return stringResponse.getValue();
    }

    /**
     * Sends the key as the single "value" field of a StringRequest and returns the whole
     * deserialized response object, not a single string.
     */
    public GetUpdateFileUrlResponse getUpdateFileUrl(SecurityToken securityToken, String key) throws SoapException, IOException {
        EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "StringRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://services.example/services");

        request.addParam("value", key);
        EnvelopeResponse response = invoke(request, "GetUpdateFileURL");
        String token = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!token.equals(""))
            securityToken.setToken(token);

        GetUpdateFileUrlResponse updateFileUrlResponse = new GetUpdateFileUrlResponse();
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        updateFileUrlResponse.deserialize(serializer.getPropertyList());

        return updateFileUrlResponse;
    }

    /**
     * Collapses a missing header and a header with a null value into an empty string, which
     * callers treat as "no new token".
     */
    private String getNewToken(WebServiceParam param) {
        if (param != null && param.getValue() != null)
            return param.getValue();
        else
            return "";
    }
}
