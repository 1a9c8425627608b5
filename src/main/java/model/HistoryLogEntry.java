/*
 * Plain data with public fields and no logic; the arrays' lengths and nulls are whatever the
 * filling code sets.
 */
package model;

import app.logging.ErrorLogRecord;

/**
 * One historylog row read for upload: the shared device fields plus up to five events, actions
 * and tags.
 */
public class HistoryLogEntry {
    public ErrorLogRecord record;
    public String[] events;
    public String[] actions;
    public String[] tags;
    public String otherData;
}
