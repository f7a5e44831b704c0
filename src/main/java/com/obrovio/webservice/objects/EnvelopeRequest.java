/*
 * Builds a SOAP request as an object tree and turns it into XML. A constructor sets up the
 * envelope, header and body with their namespace prefixes. The add methods then append header
 * params and body entries in the order they are called, and makeRequest serializes the whole
 * envelope. Two counters hand out numbered prefixes to entries that carry their own namespace.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

public class EnvelopeRequest  {



    /**
     * Root of the tree that every add method writes into. It lives as long as this builder, so
     * entries pile up across calls.
     */
    SoapEnvelope mEnvelope;

    /**
     * Next suffix for header prefixes. The three-argument addHeader gives h0, then h1, and so on,
     * so each namespaced header gets its own prefix.
     */
    private int mHeaderIndex =0;


    /**
     * Shared by addObject and addList when they take a namespace: an object added first and a list
     * added next get s0 and s1. A null object in addObject skips the increment.
     */
    private int mBodyObjectIndex =0;

    public void addHeader(SoapParam param){
        mEnvelope.getHeader().getParams().add(param);
    }



    /**
     * Sets up the envelope, header and body but no request element. The param, object and list
     * methods write into the request, and only the two-argument constructor creates it.
     */
    public EnvelopeRequest(String soapNamespace ){

        mEnvelope = new SoapEnvelope();
        mEnvelope.setBody(new SoapBody());
        mEnvelope.setHeader(new SoapHeader());
        mEnvelope.getBody().setNamespace( "n" ,soapNamespace );
        mEnvelope.getHeader().setNamespace("n",soapNamespace);
        // e binds the standard SOAP 1.1 envelope namespace and i the XML Schema instance
        // namespace. Body and header share the prefix n for the service namespace.
        mEnvelope.setNamespace("e" , "http://schemas.xmlsoap.org/soap/envelope/");
        mEnvelope.addExtraNamespace("i","http://www.w3.org/2001/XMLSchema-instance");


    }

    public void addHeader(String key , String value ) {

        SoapParam param = new SoapParam(key,value);
        addHeader(param);
    }
    public void addHeader(String key , String value  , String inheritedNs ) {

        SoapParam param = new SoapParam(key,value);
        param.setNamespace( new Namespace("h"+String.valueOf((mHeaderIndex++)), inheritedNs ));
        addHeader(param);
    }

    public EnvelopeRequest( String soapNamespace  , String methodName ){
         mEnvelope = new SoapEnvelope();
        mEnvelope.setBody(new SoapBody());
        mEnvelope.setHeader(new SoapHeader());
        //here we define the request name
        mEnvelope.getBody().setRequest(new SoapRequest());
        // methodName becomes the name of the request element inside the body.
        mEnvelope.getBody().getRequest().setName(methodName);
        mEnvelope.getBody().setNamespace( "n" , soapNamespace);
        mEnvelope.getHeader().setNamespace("n",soapNamespace);
        mEnvelope.setNamespace("e" , "http://schemas.xmlsoap.org/soap/envelope/");
        mEnvelope.addExtraNamespace("i","http://www.w3.org/2001/XMLSchema-instance");


    }

   public void addParam(String name , String param ){
        // Wraps a plain name/value pair, while addObject passes a Serializable together with its
        // element name.
        SoapBodyObject object = new SoapBodyObject( new SoapParam(name,param) );
        mEnvelope.getBody().getRequest().getObjects().add(object);
    }
    public void addObject(String name , Serializable object ){
         SoapBodyObject soapObject = new SoapBodyObject( object ,name );
          mEnvelope.getBody().getRequest().getObjects().add(soapObject);
    }

    public void addObject(String name , Serializable object , String inheritedNs ){

        if (object!=null)
        {
            object.setNamespace("s"+String.valueOf((mBodyObjectIndex++)), inheritedNs );
        }
        SoapBodyObject soapObject = new SoapBodyObject( object ,name  );
        mEnvelope.getBody().getRequest().getObjects().add(soapObject);
    }

    public void addObject(String name , ISerializable object , String inheritedns , SoapObj.NamespaceType namespaceType) {
    }

    public void addList(String name , ArrayList list ){

        SoapBodyObject object = new SoapBodyObject( list, name );
        mEnvelope.getBody().getRequest().getObjects().add(object);
    }

    public void addList(String name , ArrayList list , String inheritedNs){
      // Unlike addObject, the prefix is used up even when list is null, because it goes into a
      // separate Namespace passed alongside the list.
      Namespace namespace = new Namespace("s"+String.valueOf((mBodyObjectIndex++)) , inheritedNs);
      SoapBodyObject object = new SoapBodyObject( list, name , namespace );
      mEnvelope.getBody().getRequest().getObjects().add(object);

    }
    /**
     * Uses a fresh Serializer on each call and copies the XML out before releaseData and clearData
     * run, so the returned string is kept.
     */
    public String makeRequest( ){

        String request = "";
        Serializer mSer = new Serializer();

        mEnvelope.serialize(mSer,true);

        request = mSer.toXML();

        mSer.releaseData();
        mSer.clearData();


        return request;
    }


}
