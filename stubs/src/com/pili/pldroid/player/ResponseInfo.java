/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

/** What one opening of a stream took, step by step. */
public class ResponseInfo {
    private long connectStart;
    private long connectSuccess;
    private long connectTime;
    private long dnsStart;
    private long dnsDone;
    private long dnsTime;
    private long getHeadData;
    private long responseTime;
    private long responseCode;
    private long receiveBytes;
    private long contentSize;
    private long sendBytes;
    private long firstByteDone;
    private long firstPacketTime;
    private long sslStart;
    private long sslDone;
    private long sslTime;
    private String url;
    private String query;
    private String ip;
    private String contentType;

    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public long getConnectSuccess() {
        return connectSuccess;
    }

    public void setConnectSuccess(long connectSuccess) {
        this.connectSuccess = connectSuccess;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public long getDnsStart() {
        return dnsStart;
    }

    public void setDnsStart(long dnsStart) {
        this.dnsStart = dnsStart;
    }

    public long getDnsDone() {
        return dnsDone;
    }

    public void setDnsDone(long dnsDone) {
        this.dnsDone = dnsDone;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public long getGetHeadData() {
        return getHeadData;
    }

    public void setGetHeadData(long getHeadData) {
        this.getHeadData = getHeadData;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setResponseCode(long responseCode) {
        this.responseCode = responseCode;
    }

    public void setReceiveBytes(long receiveBytes) {
        this.receiveBytes = receiveBytes;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public void setSendBytes(long sendBytes) {
        this.sendBytes = sendBytes;
    }

    public long getFirstByteDone() {
        return firstByteDone;
    }

    public void setFirstByteDone(long firstByteDone) {
        this.firstByteDone = firstByteDone;
    }

    public void setFirstPacketTime(long firstPacketTime) {
        this.firstPacketTime = firstPacketTime;
    }

    public long getSslStart() {
        return sslStart;
    }

    public void setSslStart(long sslStart) {
        this.sslStart = sslStart;
    }

    public long getSslDone() {
        return sslDone;
    }

    public void setSslDone(long sslDone) {
        this.sslDone = sslDone;
    }

    public void setSslTime(long sslTime) {
        this.sslTime = sslTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return "url=" + url + " query=" + query + " ip=" + ip + " contentType=" + contentType
                + " dnsTime=" + dnsTime + " connectTime=" + connectTime + " sslTime=" + sslTime
                + " firstPacketTime=" + firstPacketTime + " responseTime=" + responseTime + " responseCode=" + responseCode
                + " contentSize=" + contentSize + " sendBytes=" + sendBytes + " receiveBytes=" + receiveBytes;
    }
}
