package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Alarms to fire, written as one AlarmLog element per item.
 */
public class AlarmLogList extends Serializable {

    /**
     * Starts empty, so a list with no alarms added writes an element with no children.
     */
    ArrayList<AlarmLog> mAlarms = new ArrayList<>();

    public AlarmLogList() {
    }

    public void add(AlarmLog alarmLog) {
        mAlarms.add(alarmLog);
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "AlarmLogList" : "");
        for (AlarmLog alarmLog : mAlarms) {
            // Each item is written as a root so it carries its own AlarmLog element name inside
            // the list.
            alarmLog.serialize(serializer, true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // The list is rebuilt on every read. Each node counts as one alarm whatever its name, and
        // its children hold the alarm's members.
        mAlarms = new ArrayList<>();
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                AlarmLog alarmLog = new AlarmLog();
                alarmLog.deserialize(node.children);
                mAlarms.add(alarmLog);
            }
        }
    }
}
