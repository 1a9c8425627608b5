package app.addressbook;

import freecall.api.QueryPbxIpRequest;

// QueryPbxIpRequest.Listener
public class NoOpStatusListener implements QueryPbxIpRequest.Listener {
}
