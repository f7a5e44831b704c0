/*
 * Holds an entity's id, server version id, an RFV string and a synchronization date string, and
 * converts them to and from named properties through the Serializer. serialize writes the
 * superclass's properties first and then four keys: EntityID, EntityVersionID, RFV and
 * SynchronizationDate. deserialize reads nodes back by those same key names, so a key renamed in
 * one method must be renamed in the other. Both numeric fields use -1 when unset or unparsable.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Represents the changes that have occurred about an entity
 */
public class EntityUpdateInspectorBase extends Serializable {

    /**
     * Entity ID
     */
    long mId=-1;

    /**
     * Version id by the server
     */
    long mVersionId=-1;

    /**
     * RFV value
     */
    String mRFV;

    /**
     * Date return by last synchronization
     */
    String mSynchronizationDate;


    /**
     * Leaves both ids at -1 and both strings null, ready for deserialize to fill.
     */
    public EntityUpdateInspectorBase(){}

    /**
     * Initialize the entity changes
     * @param id                   Identifier entity
     * @param versionId            Version identifier
     * @param synchronizationDate  Date the synchronization made with the server
     */
    public EntityUpdateInspectorBase(long id, long versionId, String synchronizationDate)
    {
        this.mId   = id;
        mSynchronizationDate=synchronizationDate;
        mVersionId=versionId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId=id;
    }

    public long getVersionId() {
        return mVersionId;
    }

    public void setVersionId(long versionId) {
        mVersionId=versionId;
    }

    public String getRFV() {
        return mRFV;
    }

    public void setRFV(String RFV) {
        mRFV=RFV;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate=synchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean b) {
        // When b is true the block is tagged with the simple class name, otherwise with an empty
        // name; the same flag is passed to endData.
        serializer.initData(b ? EntityUpdateInspectorBase.class.getSimpleName() : "");
        super.serialize(serializer, b);
        // Longs are written as decimal text, so an id of 42 becomes "42", which Long.parseLong in
        // deserialize reads back.
        serializer.addProperty("EntityID",String.valueOf(mId));
        serializer.addProperty("EntityVersionID",String.valueOf(mVersionId));
        serializer.addProperty("RFV",mRFV);
        serializer.addProperty("SynchronizationDate",mSynchronizationDate);
        serializer.endData(b);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes){
        // A null list leaves every field unchanged, unknown names are skipped, and a repeated name
        // lets its last value win.
        if(nodes!=null){
            for(Serializer.SerializedNode sn:nodes){
                if(sn.name.equals("EntityID")){
                    try{
                        // A non-numeric or empty value such as "abc" resets mId to -1 instead of
                        // throwing.
                        mId =Long.parseLong(sn.value);
                    }catch(NumberFormatException e){
                        mId =-1;
                    }
                } else if(sn.name.equals("EntityVersionID")){
                    try{
                        mVersionId =Long.parseLong(sn.value);
                    }catch(NumberFormatException e){
                        mVersionId =-1;
                    }
                } else if(sn.name.equals("RFV")){
                    mRFV =sn.value;
                } else if(sn.name.equals("SynchronizationDate")){
                    mSynchronizationDate =sn.value;
                }
            }
        }


    }

    @Override
    public String toString() {

        // For example, id 5, version 3, date "d" and a null RFV give "5-3(d){}", while a null date
        // prints as "null"; Locale.ENGLISH keeps the digits ASCII.
        return String.format(Locale.ENGLISH,"%d-%d(%s){%s}",mId, mVersionId,mSynchronizationDate, mRFV !=null? mRFV :"");
    }
}
