/*
 * Holds the fields for a SIPService message insert and reports the outcome through
 * CallHelper.reportPushResult. The listener must be an InsertMessagesListener, which supplies the
 * target and whether the message was the alternate kind.
 */
package freecall.api;

import android.content.Context;
import android.util.Pair;

import app.addressbook.CallHelper;
import app.addressbook.InsertMessagesListener;

public class InsertMessagesRequest extends FreeCallBaseRequest {
    public interface Listener {
    }

    public Context context;
    public String accountId;
    public String companyId;
    public String receiver;
    public String sideCode;
    public String plant;
    public String pbxCode;
    public String prefixCode;
    public String content;
    public boolean needsNotice;
    public String messageId;
    public Listener listener;

    /**
     * The constructor only stores the values; the endpoint path is the same for every instance.
     */
    public InsertMessagesRequest(Context context,
                                 String accountId,
                                 String companyId,
                                 String receiver,
                                 String sideCode,
                                 String plant,
                                 String pbxCode,
                                 String prefixCode,
                                 String content,
                                 boolean needsNotice,
                                 String messageId,
                                 boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "SIPService/InsertMessagesByUsers", serial);
        this.context = context;
        this.accountId = accountId;
        this.companyId = companyId;
        this.receiver = receiver;
        this.sideCode = sideCode;
        this.plant = plant;
        this.pbxCode = pbxCode;
        this.prefixCode = prefixCode;
        this.content = content;
        this.needsNotice = needsNotice;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            // True for any HTTP 200, since the body is never read; a null result or any other
            // status gives false.
            boolean result2 = false;
            if (result != null && result.first.intValue() == 200) {
                result2 = true;
            }
            InsertMessagesListener l = (InsertMessagesListener)this.listener;
            // Alternate messages are reported as type "2", all others as "1".
            String type = l.isAlternate ? "2" : "1";
            // The report carries this request's content text. The fifth argument is always true
            // here, and the last one is the HTTP outcome.
            CallHelper.reportPushResult(context, l.target, type, this.content, true, result2);
        }
    }
}
