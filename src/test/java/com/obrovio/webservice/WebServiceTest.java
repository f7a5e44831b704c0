package com.obrovio.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.fault.Fault;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    static final String NS = "http://amplus.example/UpdateInspector";

    final List<String> mActions = new ArrayList<>();
    final List<String> mBodies = new ArrayList<>();
    HttpServer mServer;

    /** Answers each POST with the next canned status and envelope, recording what it got. */
    String startServer(int[] statuses, String[] envelopes) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/wsUpdateInspector.svc", exchange -> {
            int call = mActions.size();
            mActions.add(exchange.getRequestHeaders().getFirst("SOAPAction"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            mBodies.add(body.toString(StandardCharsets.UTF_8));
            byte[] answer = envelopes[call].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(statuses[call], answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/wsUpdateInspector.svc";
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void invokeReadsResponseAndTurnsFaultIntoSoapException() throws Exception {
        String ok = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><h:SecurityToken xmlns:h=\"http://services.example/services\">new-token</h:SecurityToken></s:Header>"
                + "<s:Body><StringResponse xmlns=\"" + NS + "\"><value>key-1</value></StringResponse></s:Body></s:Envelope>";
        String fault = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:100102</faultcode><faultstring xml:lang=\"es-ES\">Expired token</faultstring>"
                + "<detail><PlatformBaseFault xmlns=\"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto\">"
                + "<FaultCode>100102</FaultCode><FaultDescription>El token ha caducado</FaultDescription>"
                + "</PlatformBaseFault></detail></s:Fault></s:Body></s:Envelope>";
        WebService service = new WebService(startServer(new int[]{200, 500}, new String[]{ok, fault}), NS, "");

        EnvelopeRequest request = new EnvelopeRequest(NS, "StringRequest");
        request.addParam("value", "key-1");
        EnvelopeResponse response = service.invoke(request, "GetUpdateFileURL");
        assertEquals("new-token", response.getHeaders().getParamByName("SecurityToken").getValue());
        assertTrue(response.getResponse(), response.getResponse().matches(
                "<StringResponse xmlns=\"" + NS + "\"[^>]*><value>key-1</value></StringResponse>"));
        assertEquals("\"" + NS + "/IwsUpdateInspector/GetUpdateFileURL\"", mActions.get(0));
        assertTrue(mBodies.get(0), mBodies.get(0).contains("<n:value>key-1</n:value>"));

        service.setContract("IwsUpdate");
        try {
            service.invoke(request, "GetUpdateFileKeyByApp");
            fail("fault expected");
        } catch (SoapException e) {
            assertEquals("\"" + NS + "/IwsUpdate/GetUpdateFileKeyByApp\"", mActions.get(1));
            Fault f = e.getFault();
            assertEquals("Expired token", e.getMessage());
            assertEquals("s:100102", f.getFaultCode());
            assertEquals("Expired token", f.getFaultString());
            assertEquals(100102, f.getDetail().getPlatformBaseFault().getFaultCode());
            assertEquals("El token ha caducado", f.getDetail().getPlatformBaseFault().getFaultDescription());
        }
    }
}
