/*
 * Resolves the two configured service domains, default and CDN, to IP addresses on background
 * threads and caches the results per network. A process-wide singleton listens for network
 * changes; when the network key (Wi-Fi BSSID or mobile subscriber id) changes, it clears the cache
 * and starts fresh ResolveThreads for both domains. resolveDomainIp reuses a running thread for
 * the current key or starts one, then polls the cache until an address appears, the thread ends or
 * the DNSTimeout limit passes. Each ResolveThread writes the cache under the resolver's lock
 * unless cancelled, then reports its outcome and time taken.
 */
package com.tencent.wns.network;

import ralraro.config.BusinessConfigStore;
import ralraro.config.ConfigManager;
import ralraro.log.Log2;
import ralraro.network.DnsInfo;
import ralraro.network.NetworkType;
import ralraro.network.NetworkUtil;
import ralraro.network.Radio;
import ralraro.params.RequestParams;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class DomainResolver {

    /**
     * Starts as the name of NetworkType.NONE and is replaced by the value from fetchNetworkKey on
     * the first detected change.
     */
    private String currentNetworkKey = NetworkType.NONE.getName();
    /**
     * Maps domain to resolved IP string; cleared on every key change, so entries belong to the
     * current network.
     */
    private ConcurrentHashMap domainIpCache;

    private static DomainResolver instance = null;

    /**
     * Five slots per domain; cancelled threads keep running to the end but no longer write the
     * cache, and a slot is reused once its thread is no longer alive.
     */
    private ResolveThread[] defaultDnsThreads = null;
    private ResolveThread[] cdnDnsThreads = null;

    private DomainResolver() {
        domainIpCache = new ConcurrentHashMap();

        defaultDnsThreads = new ResolveThread[5];
        cdnDnsThreads = new ResolveThread[5];
        // The listener ignores which networks changed and reruns onNetworkChanged on each event.
        NetworkUtil.register((oldNet, newNet) -> onNetworkChanged());
    }

    /**
     * Synchronized so only one instance is created even when first called from several threads.
     */
    public static synchronized DomainResolver getInstance() {
        if (null == instance) {
            instance = new DomainResolver();
        }

        return instance;
    }

    /**
     * Scans the slots in order and returns the first live thread started under the current,
     * non-null key. Live threads under another key or a null key are cancelled and skipped. The
     * first empty or dead slot gets a new thread, after stale threads behind it are cancelled. If
     * all five hold live threads, none reusable, it logs and returns null.
     */
    private synchronized ResolveThread getDefaultDnsThread() {
        int i = 0;
        for (i = 0; i < 5; i++) {
            if (defaultDnsThreads[i] == null || !defaultDnsThreads[i].isAlive()) {
                Log2.info("DomainManager", "startDefaultdnsThread");
                cancelOtherKeys(defaultDnsThreads, i + 1);
                defaultDnsThreads[i] = new ResolveThread(BusinessConfigStore.getDefaultIp(),
                        currentNetworkKey);
                defaultDnsThreads[i].start();
                return defaultDnsThreads[i];
            } else {
                // Keys are compared as references; currentNetworkKey keeps its instance until
                // refreshNetworkKey replaces it, so only threads started since the last change
                // match.
                if (defaultDnsThreads[i].getNetworkKey() != currentNetworkKey) {
                    defaultDnsThreads[i].setCancelled(true);
                } else {
                    // Under a null key no thread is reused, so each call starts a new one while a
                    // slot is free.
                    if(currentNetworkKey!=null) {
                        return defaultDnsThreads[i];
                    }else{
                        defaultDnsThreads[i].setCancelled(true);
                    }
                }
            }
        }

        if (i == 5) {
            Log2.error("DomainManager",
                    "startDefaultdnsThread running thread is more than 5");
            return null;
        }

        return null;
    }

    /**
     * Mirrors getDefaultDnsThread for the CDN domain and its own five slots.
     */
    private synchronized ResolveThread getCdnDnsThread() {
        int i = 0;
        for (i = 0; i < 5; i++) {
            if (cdnDnsThreads[i] == null || !cdnDnsThreads[i].isAlive()) {
                Log2.info("DomainManager", "startCdndnsThread");
                cancelOtherKeys(cdnDnsThreads, i + 1);
                cdnDnsThreads[i] = new ResolveThread(BusinessConfigStore.getCdnIp(),
                        currentNetworkKey);
                cdnDnsThreads[i].start();
                return cdnDnsThreads[i];
            } else {
                if (cdnDnsThreads[i].getNetworkKey() != currentNetworkKey) {
                    cdnDnsThreads[i].setCancelled(true);
                } else {
                    if(currentNetworkKey!=null) {
                        return cdnDnsThreads[i];
                    }else{
                        cdnDnsThreads[i].setCancelled(true);
                    }
                }
            }
        }

        if (i == 5) {
            Log2.error("DomainManager",
                    "startCdndnsThread running thread is more than 5");
            return null;
        }

        return null;
    }

    /**
     * Cancels the threads from slot "from" on that the scans above would cancel, so a thread
     * behind the slot they start in is cancelled too.
     */
    private void cancelOtherKeys(ResolveThread[] threads, int from) {
        for (int i = from; i < threads.length; i++) {
            if (threads[i] != null && (threads[i].getNetworkKey() != currentNetworkKey || currentNetworkKey == null)) {
                threads[i].setCancelled(true);
            }
        }
    }

    private ResolveThread getDnsThread(String domain) {
        // Only the two configured domains are resolved; any other domain yields null, which
        // resolveDomainIp passes on.
        if (BusinessConfigStore.getDefaultIp().equals(domain)) {
            return getDefaultDnsThread();
        }else if(BusinessConfigStore.getCdnIp().equals(domain)){
            return getCdnDnsThread();
        }else {
            return null;
        }
    }

    /**
     * Wi-Fi networks are keyed by BSSID and mobile networks by subscriber id; any other network
     * type yields null.
     */
    private String fetchNetworkKey() {
        String key = null;

        if (NetworkUtil.isWifi()) {
            key = Radio.getBssid();
        } else if (NetworkUtil.isMobile()) {
            key = NetworkUtil.getSubscriberId();
        } else {
            Log2.info("DomainManager",
                    "getKey Network(" + NetworkUtil.getNetworkType() + ") is unkown");
        }

        // This fixed value is treated the same as having no key.
        if ("00:00:00:00:00:00".equals(key)) {
            key = null;
        }

        return key;
    }

    /**
     * Returns true when the key changed, compared ignoring case; "AB:CD" after "ab:cd" returns
     * false and keeps the old instance. A null key always counts as a change, so under an
     * unidentified network every event clears the cache again.
     */
    private boolean refreshNetworkKey() {
        String key = fetchNetworkKey();
        if(key==null){
            currentNetworkKey=null;
            return true;
        }

        if (!key.equalsIgnoreCase(currentNetworkKey)) {
            currentNetworkKey = key;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized with the thread getters and with the cache write in ResolveThread, so clearing
     * the cache cannot interleave with a pending write. Nothing happens while no network is
     * available.
     */
    public synchronized void onNetworkChanged() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (refreshNetworkKey() == true) {
            domainIpCache.clear();
            // Both domains are resolved ahead of time, so later lookups may find the new network's
            // addresses already cached.
            getDefaultDnsThread();
            getCdnDnsThread();
        }
    }

    /**
     * Never waits: on a cache miss it returns the domain name itself, which a caller can still use
     * as a host.
     */
    public String getCachedIp(String domain){
        String ip = (String) domainIpCache.get(domain);
        if (ip == null) {
            ip = domain;
        }
        return ip;
    }

    // 默认或Cdn服务中的域名解析
    // 首先发域名请求，超时时间由配置DNSTimeout决定，下次进入时，如果域名已有结果，直接返回ip地址
    public String resolveDomainIp(String domain) {

        String domainIP = (String) domainIpCache.get(domain);
        if (domainIP == null) {
            long dnsTimeout = ConfigManager.getInstance().getConfigStore().getLong("DNSTimeout");
            long waitedMs = 0;
            // Null for domains other than the two configured ones, and also when all five slots
            // hold live threads that cannot be reused.
            ResolveThread resolveThread = getDnsThread(domain);
            if (resolveThread == null) {
                return null;
            }
            while (true) {
                domainIP = (String) domainIpCache.get(domain);
                if (domainIP != null) {
                    return domainIP;
                }
                // Only sleep time is counted; with DNSTimeout 100 the loop stops once waitedMs
                // reaches 110, after 11 sleeps of 10 ms.
                if (waitedMs > dnsTimeout) {
                    domainIP = (String) domainIpCache.get(domain);
                    break;
                }
                // finished is set only after the cache write, so a finished thread's address is
                // already visible here; a cancelled or failed lookup leaves the result null.
                if (resolveThread.isFinished()) {
                    domainIP = (String) domainIpCache.get(domain);
                    break;
                }
                try {
                    Thread.sleep(10);
                    waitedMs += 10;
                } catch (InterruptedException e) {
                    Log2.warn("DomainManager", "getDomainIP InterruptedException", e);
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return domainIP;
    }

    private void cacheDomainIp(String domain, String ip) {
        domainIpCache.put(domain, ip);
    }

    /**
     * A one-shot lookup of one domain; the volatile flags let the resolver and pollers read its
     * state from other threads without locking.
     */
    private class ResolveThread extends Thread {

        // 域名
        private String domain = null;

        // 是否已被取消
        private volatile boolean cancelled = false;

        // 开始解析IP时的网络Key
        private volatile String networkKey = null;

        // 域名IP地址是否完成加载
        private volatile boolean finished = false;

        public ResolveThread(String domain, String networkKey) {
            this.domain = domain;
            this.networkKey = networkKey;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public String getNetworkKey() {
            return networkKey;
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        public void run() {
            String ip = null;

            finished = false;

            int errCode = 0;
            long resolveStartTime = System.currentTimeMillis();
            try {
                // Blocks in the system resolver with no limit of its own; only the callers'
                // polling loop bounds how long they wait.
                ip = InetAddress.getByName(this.domain).getHostAddress();
                // Under the resolver's lock, so a network change cannot clear the cache and cancel
                // this thread between the check and the put.
                synchronized (DomainResolver.this) {
                    if (ip != null && !cancelled) {
                        cacheDomainIp(this.domain, ip); // 找到IP,并且没有被取消；否则无视之。
                    }
                }
            } catch (UnknownHostException e) {
                Log2.warn("DomainManager", "Inet Address Analyze fail exception : ", e);
                // Every failure is reported with code 521 and a null ip.
                errCode = 521;
                // 解析域名时抛异常
            } catch (Exception e) {
                Log2.warn("DomainManager", "Inet Address Analyze fail exception : ", e);
                errCode = 521;
            } catch (Error e) {
                Log2.warn("DomainManager", "Inet Address Analyze fail exception : ", e);
                errCode = 521;
            }

            // Set on success and failure alike, so pollers stop waiting once the lookup ends
            // either way.
            finished = true;

            // Also reported for cancelled lookups, whose address was not cached.
            reportResolveResult(resolveStartTime, this.domain, ip, errCode);// 上报解析结果
        }
    }

    /**
     * Time cost is wall time from the thread's start to now; a start at 1000 ms and an end at 1250
     * ms report 250.
     */
    private void reportResolveResult(long startTime, String domain, String ip, int code) {
        StringBuilder sbExtendInfo = new StringBuilder("domain [domain = ");
        sbExtendInfo.append(domain);
        sbExtendInfo.append(",ip = " + ip);
        sbExtendInfo.append(",client localDNS = " + DnsInfo.getLocalDns());

        long endTime = System.currentTimeMillis();
        long timecost = endTime - startTime;

        RequestParams params = ralraro.params.ConfigManager.getInstance().newRequestParams();
        params.setValue(10, "wnscloud.internal.dnsresolve");
        params.setValue(15, ip);
        // The closing bracket is appended here and in the log line, since the builder itself
        // leaves it open.
        params.setValue(17, sbExtendInfo.toString() + "]");
        params.setValue(12, timecost);
        params.setValue(11, code);

        ralraro.params.ConfigManager.getInstance().report(params);

        Log2.warn("DomainManager", sbExtendInfo.toString() + ",timecost = " + timecost + "ms]");
    }
}
