/*
 * Round-robin server choice kept per thread. Each thread remembers the server it last picked and,
 * within one call, the servers already marked as used. A pick copies the set into a url-sorted
 * TreeSet, links it into a ring, and starts after the last pick, skipping used servers. The proxy
 * handler marks servers and clears the marks, which lets retries move on and eventually run out.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.CollectionUtils;

public class SimpleServerScheduler implements ServerScheduler {

    /**
     * Orders by url, matching RemoteServer equality, so the TreeSet keeps one server per url and
     * the rotation order stays stable.
     */
    private static final Comparator<RemoteServer> SERVERS_COMPARATOR = new Comparator<RemoteServer>() {
        @Override
        public int compare(RemoteServer s1, RemoteServer s2) {
            return s1.getUrl().compareTo(s2.getUrl());
        }
    };

    /**
     * Servers tried during the current call on this thread; null between calls.
     */
    private final ThreadLocal<Set<RemoteServer>> alreadyUsed;
    /**
     * The last server handed out on this thread, kept across calls so that successive lookups
     * rotate.
     */
    private final ThreadLocal<RemoteServer> recentlyUsed;

    public SimpleServerScheduler() {
        this.alreadyUsed = new ThreadLocal<Set<RemoteServer>>();
        this.recentlyUsed = new ThreadLocal<RemoteServer>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BusinessService> T getServiceFrom(Set<RemoteServer> servers, Class<T> clazz) {
        if (CollectionUtils.isEmpty(servers)) {
            throw new IllegalArgumentException("No servers defined for class [" + clazz.getCanonicalName() + "]");
        }
        RemoteServer next = getNextServerFrom(servers);
        return (T) next.getServiceFor(clazz);
    }

    private RemoteServer getNextServerFrom(Set<RemoteServer> servers) {
        Set<RemoteServer> snapshot = new TreeSet<RemoteServer>(SERVERS_COMPARATOR); // threadsafe
        snapshot.addAll(servers);
        CyclicBuffer<RemoteServer> buffer = new CyclicBuffer<RemoteServer>(snapshot);
        // The position is shared by all interfaces, so lookups for different classes on one thread
        // advance the same rotation.
        RemoteServer next = getNextServerFrom(buffer, recentlyUsed.get());
        recentlyUsed.set(next);
        return next;
    }

    /**
     * A thread's first call takes the lowest url. After that the search starts past the previous
     * server: with a, b, c and last b, it tries c, then a, then b. A previous server that is not in
     * the set starts the search at the head. If all are marked used, it throws
     * NoServersFoundException.
     */
    private RemoteServer getNextServerFrom(CyclicBuffer<RemoteServer> buffer, RemoteServer current) {
        if (current == null) {
            return buffer.head.value;
        }
        CyclicBuffer.Node<RemoteServer> recent = buffer.getNodeFor(current);
        if (recent == null) {
            recent = buffer.tail;
        }
        CyclicBuffer.Node<RemoteServer> tmp = recent.next;
        do {
            RemoteServer next = tmp.value;
            if (checkServer(next)) {
                return next;
            }
            tmp = tmp.next;
        } while (tmp != recent.next);
        throw new NoServersFoundException();
    }

    private boolean checkServer(RemoteServer next) {
        if (next == null) {
            return false;
        }
        // No marks yet on this thread means nothing has been tried, so any server qualifies.
        if (alreadyUsed.get() == null) {
            return true;
        }
        return !alreadyUsed.get().contains(next);
    }

    @Override
    public void markServerAsUsed(RemoteServer server) {
        if (alreadyUsed.get() == null) {
            // Created on first use per thread; releaseCurrentlyUsedServers sets it back to null
            // rather than emptying it.
            alreadyUsed.set(new HashSet<RemoteServer>()); // threadsafe
        }
        alreadyUsed.get().add(server); // threadsafe
    }

    @Override
    public void releaseCurrentlyUsedServers() {
        alreadyUsed.set(null); // threadsafe
    }

    /**
     * Unchecked, so it passes through the scheduler interface; the proxy's retry loop catches it
     * to stop trying.
     */
    static class NoServersFoundException extends RuntimeException {
        private static final long serialVersionUID = 1084256439096526897L;
    }

    /**
     * A singly linked ring over a non-empty snapshot, with the tail pointing back to the head, so
     * next is never null; one element links to itself.
     */
    private static class CyclicBuffer<T> {
        private final Node<T> head;
        private final Node<T> tail;

        private CyclicBuffer(Set<T> values) {
            if (CollectionUtils.isEmpty(values)) {
                throw new IllegalArgumentException("Values must not be empty");
            }
            Iterator<T> iter = values.iterator();
            head = new Node<T>(iter.next());
            Node<T> tmp = head;
            while (iter.hasNext()) {
                tmp.next = new Node<T>(iter.next());
                tmp = tmp.next;
            }
            tail = tmp;
            tail.next = head;
        }

        /**
         * Finds a node by equals, that is by url; a full lap with no match returns null, and the
         * caller then starts from the head.
         */
        private Node<T> getNodeFor(T value) {
            Node<T> tmp = head;
            do {
                if (tmp.value.equals(value)) {
                    return tmp;
                }
                tmp = tmp.next;
            } while (tmp != head);
            return null;
        }

        private static class Node<T> {
            private final T value;
            private Node<T> next;

            private Node(T value) {
                this.value = value;
            }
        }
    }
}
