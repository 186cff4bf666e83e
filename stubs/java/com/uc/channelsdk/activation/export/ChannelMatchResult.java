// Stand-in for the UC channel SDK: what the activation server matched for this install
// (result 100 = matched; channel, business id, the link the user came from).
package com.uc.channelsdk.activation.export;

import java.util.List;

public class ChannelMatchResult {
    public int result;
    public int requestType;
    public String ch;
    public String bid;
    public String btype;
    public String inActiveDays;
    public UCLink ucLink;
    public String cid;
    public String activeTimestamp;
    public List<ActivationServiceResponse> serviceResponses;
}
