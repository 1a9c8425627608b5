/*
 * Appends a name-value pair, built as an Apache HTTP BasicNameValuePair, to the given list. The
 * list is taken as a raw ArrayList.
 */
package app.addressbook;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class NameValueListUtil {
    public static void addNameValuePair(String nameValuePairName,
                                 String nameValuePairValue, ArrayList nameValuePairsList) {

        NameValuePair nameValuePair = new BasicNameValuePair(
                nameValuePairName, nameValuePairValue);

        nameValuePairsList.add(nameValuePair);
    }
}
