package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Filter tree sent to the server: the clauses of this node and, optionally, a left and a right
 * sub-filter, all joined by the logic operator.
 */
public class GroupedFilter extends Serializable {

    /**
     * Constants are written with name() and read with valueOf, so renaming one changes the value
     * exchanged.
     */
    public enum LogicFiltersOperators {
        AND, OR
    }

    ArrayList<Clause> mClauses;
    GroupedFilter mLeftGrouped;
    GroupedFilter mRightGrouped;
    LogicFiltersOperators mLogicFiltersOperators;

    /**
     * Everything stays null. addClause creates the clause list when it is first needed.
     */
    public GroupedFilter() {
    }

    /**
     * @param clauses  clauses of this node, may be null
     * @param left     left sub-filter, may be null
     * @param right    right sub-filter, may be null
     * @param operator operator joining clauses and sub-filters
     */
    public GroupedFilter(ArrayList<Clause> clauses, GroupedFilter left, GroupedFilter right,
                         LogicFiltersOperators operator) {
        this.mClauses = clauses;
        this.mLeftGrouped = left;
        this.mRightGrouped = right;
        this.mLogicFiltersOperators = operator;
    }

    public ArrayList<Clause> getClauses() {
        return mClauses;
    }

    public void setClauses(ArrayList<Clause> clauses) {
        this.mClauses = clauses;
    }

    /**
     * Creates the list on first use, so this also works after the no-arg constructor or
     * setClauses(null).
     */
    public void addClause(Clause clause) {
        if (mClauses == null) {
            mClauses = new ArrayList<>();
        }
        mClauses.add(clause);
    }

    public GroupedFilter getLeftGrouped() {
        return mLeftGrouped;
    }

    public GroupedFilter getRightGrouped() {
        return mRightGrouped;
    }

    public void setLogicFiltersOperators(LogicFiltersOperators operator) {
        this.mLogicFiltersOperators = operator;
    }

    /**
     * Members are written in alphabetical order, and null ones are left out.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "GroupedFilter" : "");
        if (mClauses != null) {
            writeList(serializer, "Clauses", mClauses);
        }
        if (mLeftGrouped != null) {
            // The sub-filter is wrapped in a LeftGrouped element. Passing false stops it from also
            // writing its own type name.
            serializer.initData(getProperty("LeftGrouped"));
            mLeftGrouped.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mLogicFiltersOperators != null)
            serializer.addProperty(getProperty("LogicFiltersOperators"), mLogicFiltersOperators.name());
        if (mRightGrouped != null) {
            serializer.initData(getProperty("RightGrouped"));
            mRightGrouped.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Clauses")) {
                    mClauses = readList(node, Clause::new);
                } else if (property.equals("LeftGrouped")) {
                    // Sub-filters are read by this same method, so recursion is as deep as the
                    // tree.
                    mLeftGrouped = new GroupedFilter();
                    mLeftGrouped.deserialize(node.children);
                } else if (property.equals("LogicFiltersOperators")) {
                    try {
                        // valueOf is case-sensitive, so "and" or an unknown name throws
                        // IllegalArgumentException. A missing value throws NullPointerException.
                        // Both leave the operator null, which toString prints as AND.
                        mLogicFiltersOperators = LogicFiltersOperators.valueOf(node.value);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        mLogicFiltersOperators = null;
                    }
                } else if (property.equals("RightGrouped")) {
                    mRightGrouped = new GroupedFilter();
                    mRightGrouped.deserialize(node.children);
                }
            }
        }
    }

    /**
     * For example "(PK In 1,2 AND FechaHora Greater d) OR (A Equal 1)".
     */
    @Override
    public String toString() {
        // A null operator is shown as AND.
        String operator = " " + (mLogicFiltersOperators != null ? mLogicFiltersOperators.name() : LogicFiltersOperators.AND.name()) + " ";
        StringBuilder text = new StringBuilder();
        if (mClauses != null) {
            for (Clause clause : mClauses) {
                if (text.length() > 0) {
                    text.append(operator);
                }
                text.append(clause.toString());
            }
        }
        // Left comes before right. A sub-filter with no clauses and no children still prints as
        // "()". With clauses A and B, operator OR and a left child L, the text is "A OR B OR (L)".
        for (GroupedFilter grouped : new GroupedFilter[]{mLeftGrouped, mRightGrouped}) {
            if (grouped != null) {
                if (text.length() > 0) {
                    text.append(operator);
                }
                text.append("(").append(grouped.toString()).append(")");
            }
        }
        return text.toString();
    }
}
