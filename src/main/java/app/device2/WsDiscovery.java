/*
 * Runs WS-Discovery over UDP multicast on a background thread, both as a client that learns remote
 * services and as a responder that answers Probe and Resolve requests from a local registry. The
 * thread opens a multicast socket, receives each datagram, parses its SOAP XML into a SoapMessage,
 * drops duplicates and stale sequence numbers, and passes the rest to handleMessage, which
 * dispatches on the action URI. Outgoing messages are queued with MessageSender.enqueue; the
 * sender thread turns each one into XML with buildEnvelope and sends it up to five times with
 * growing delays. The socket, the sender and the maps are shared between the receive thread and
 * the sender thread, and openSocket has to succeed before anything can be sent.
 */
package app.device2;

import android.net.wifi.WifiManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import app.device.Charsets;

import app.logging.LogHandler;

import com.jalraren.mobile.JalrarenHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class WsDiscovery extends Thread {
   /**
    * Shared by all instances: it gives the random InstanceId of Probe replies and the random first
    * retry delay of every PendingMessage.
    */
   public static final Random random = new Random();
   /**
    * Replaced on each openSocket call; the receive loop reads from it and the sender thread writes
    * to whatever socket this field holds at send time.
    */
   public MulticastSocket socket;
   /**
    * Created anew by each successful openSocket; run interrupts it and sets it to null when a read
    * fails, so enqueue calls made before the socket is reopened have no sender.
    */
   public WsDiscovery.MessageSender sender;
   /**
    * Checked by the outer and receive loops of run and by the wait loop in its finally block; the
    * receive loop only sees it after socket.receive returns.
    */
   public boolean stopped;
   public WifiManager.MulticastLock multicastLock;
   public int retries;
   /**
    * Set only by a Hello whose RelatesTo marks suppression and whose first XAddr is a soap.udp
    * address; while set, Resolve requests go unicast to suppressionEndpoint instead of to the
    * multicast group.
    */
   public boolean suppressed;
   /**
    * Two elements, host then port as text, as returned by parseUdpEndpoint.
    */
   public String[] suppressionEndpoint;
   /**
    * Endpoint address of the proxy's Hello; a Bye from the same endpoint address clears all three
    * suppression fields.
    */
   public String suppressionAddress;
   /**
    * Used as a set: keys are message IDs and values are always null. Both received IDs and the IDs
    * of messages we enqueue are stored, so a copy of our own multicast that comes back in is
    * skipped.
    */
   public final HashMap seenMessageIds;
   /**
    * Maps "senderAddress:port:instanceId[:messageId]" to the last number seen for that key, used
    * by run to drop messages that are not newer.
    */
   public final HashMap instanceNumbers;
   /**
    * Remote services learned from Hello, ProbeMatches and ResolveMatches, keyed by endpoint
    * address; every access in the shown code synchronizes on this map.
    */
   public final HashMap services;
   /**
    * Local services that this node answers for: Probe scans all of its values and Resolve looks
    * entries up by endpoint address.
    */
   public final HashMap serviceRegistry;
   public static WsDiscovery instance;

   /**
    * start() comes last so every field is set before run begins; the thread starts as soon as the
    * object is built.
    */
   public WsDiscovery() {
      this.stopped = false;
      this.multicastLock = null;
      this.retries = 0;
      this.suppressed = false;
      this.suppressionEndpoint = null;
      this.suppressionAddress = null;
      this.seenMessageIds = new HashMap();
      this.instanceNumbers = new HashMap();
      this.services = new HashMap();
      this.serviceRegistry = new HashMap();
      this.stopped = false;
      this.start();
   }

   /**
    * Does nothing when the network helper reports no network. Otherwise it swaps in a fresh
    * multicast lock and socket and starts a new MessageSender. If the platform throws
    * UnsupportedOperationException, the new lock is released again and no sender is created; an
    * IOException from socket setup propagates to run.
    */
   public final void openSocket() throws IOException {
      if (JalrarenHelper.hasNetwork()) {
         NetworkInterface networkInterface = JalrarenHelper.networkInterface;
         if (this.multicastLock != null) {
            this.multicastLock.release();
            this.multicastLock = null;
         }

         WifiManager wifiManager = JalrarenHelper.wifiHelper.wifiManager;
         this.multicastLock = wifiManager.createMulticastLock("ws_multicastlock");
         // A non-reference-counted lock is released by one release() call however often it was
         // acquired, which is what the single release paths in openSocket and run expect.
         this.multicastLock.setReferenceCounted(false);

         try {
            this.multicastLock.acquire();
            if (this.socket != null) {
               this.socket.close();
            }
            // Port 3702 is the WS-Discovery port; binding to it lets this socket receive multicast
            // Probes and Hellos as well as unicast replies.
            this.socket = new MulticastSocket(3702);
            this.socket.setReuseAddress(true);
            this.socket.setNetworkInterface(networkInterface);
            // A TTL of 1 keeps multicast datagrams on the local link, as WS-Discovery multicast is
            // meant to be.
            this.socket.setTimeToLive(1);
            this.socket.setReuseAddress(true);
            this.socket.setLoopbackMode(true);
            // Joins the WS-Discovery IPv4 multicast group on the interface set above, so
            // announcements and probes from other hosts reach receive().
            this.socket.joinGroup(InetAddress.getByName("239.255.255.250"));
            // The sender reads WsDiscovery.this.socket when it sends, so it always uses the socket
            // opened here or a later one.
            this.sender = new WsDiscovery.MessageSender();
         } catch (UnsupportedOperationException e) {
            this.multicastLock.release();
            this.multicastLock = null;
         }

      }
   }

   /**
    * Opens the envelope and header and declares the s, a and d prefixes. The exact text
    * "><s:Header>" closes the Envelope start tag, and appendTypes searches for it to insert extra
    * xmlns declarations, so it must stay unchanged.
    */
   public final StringBuilder newEnvelopeBuilder() {
      StringBuilder builder = new StringBuilder(100);
      builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      builder.append("<s:Envelope xmlns:s=\"");
      builder.append("http://www.w3.org/2003/05/soap-envelope");
      builder.append("\" xmlns:a=\"");
      builder.append("http://schemas.xmlsoap.org/ws/2004/08/addressing");
      builder.append("\" xmlns:d=\"");
      builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery");
      builder.append("\"><s:Header>");
      return builder;
   }

   /**
    * Chooses the envelope layout by exact match of message.action against the six discovery action
    * URIs and returns null for any other action. Field values are appended as they are, with no
    * XML escaping, so they must already be valid element text.
    */
   public static String buildEnvelope(WsDiscovery discovery, WsDiscovery.SoapMessage message) {
      String result;
      StringBuilder builder;
      if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello".equals(message.action)) {
         builder = discovery.newEnvelopeBuilder();
         builder.append("<a:To>");
         builder.append(message.to);
         builder.append("</a:To><a:Action>");
         builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello");
         builder.append("</a:Action><a:MessageID>");
         builder.append(message.messageId);
         builder.append("</a:MessageID>");
         // relatesTo defaults to "", so a Hello only carries the suppression RelatesTo when a
         // caller filled it in.
         if(message.relatesTo.length() > 0) {
            builder.append("<a:RelatesTo RelationshipType=\"d:Suppression\">");
            builder.append(message.relatesTo);
            builder.append("</a:RelatesTo>");
         }

         builder.append("<d:AppSequence InstanceId=\"");
         builder.append(message.instanceId);
         builder.append("\" MessageNumber=\"");
         builder.append(message.messageNumber);
         builder.append("\"></d:AppSequence>");
         builder.append("</s:Header><s:Body><d:Hello><a:EndpointReference><a:Address>");
         builder.append(message.endpointAddress);
         builder.append("</a:Address></a:EndpointReference>");
         discovery.appendTypes(builder, message.types);
         discovery.appendScopes(builder, message.scopes);
         discovery.appendXAddrs(builder, message.xAddrs);
         builder.append("<d:MetadataVersion>");
         builder.append(message.metadataVersion);
         builder.append("</d:MetadataVersion></d:Hello>");
         builder.append("</s:Body></s:Envelope>");
         result = builder.toString();
      } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Bye".equals(message.action)) {
         builder = discovery.newEnvelopeBuilder();
         builder.append("<a:To>");
         builder.append(message.to);
         builder.append("</a:To><a:Action>");
         builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery/Bye");
         builder.append("</a:Action><a:MessageID>");
         builder.append(message.messageId);
         builder.append("</a:MessageID>");
         builder.append("<d:AppSequence InstanceId=\"");
         builder.append(message.instanceId);
         builder.append("\" MessageNumber=\"");
         builder.append(message.messageNumber);
         builder.append("\"></d:AppSequence>");
         builder.append("</s:Header><s:Body><d:Bye><a:EndpointReference><a:Address>");
         builder.append(message.endpointAddress);
         builder.append("</a:Address></a:EndpointReference></d:Bye>");
         builder.append("</s:Body></s:Envelope>");
         result = builder.toString();
      } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe".equals(message.action)) {
         builder = discovery.newEnvelopeBuilder();
         builder.append("<a:To>");
         builder.append(message.to);
         builder.append("</a:To><a:Action>");
         builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe");
         builder.append("</a:Action><a:MessageID>");
         builder.append(message.messageId);
         builder.append("</a:MessageID>");
         // A Probe's ReplyTo is written only when set; otherwise the header has no ReplyTo
         // element.
         if(message.replyTo.length() > 0) {
            builder.append("<a:ReplyTo>");
            builder.append(message.replyTo);
            builder.append("</a:ReplyTo>");
         }

         builder.append("</s:Header><s:Body><d:Probe>");
         discovery.appendTypes(builder, message.types);
         discovery.appendScopes(builder, message.scopes);
         builder.append("</d:Probe>");
         builder.append("</s:Body></s:Envelope>");
         result = builder.toString();
      } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches".equals(message.action)) {
         builder = discovery.newEnvelopeBuilder();
         builder.append("<a:To>");
         builder.append(message.to);
         builder.append("</a:To><a:Action>");
         builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches");
         builder.append("</a:Action><a:MessageID>");
         builder.append(message.messageId);
         builder.append("</a:MessageID>");
         // ProbeMatches always carries RelatesTo, which handleMessage fills with the MessageID of
         // the Probe being answered.
         builder.append("<a:RelatesTo>");
         builder.append(message.relatesTo);
         builder.append("</a:RelatesTo>");
         builder.append("<d:AppSequence InstanceId=\"");
         builder.append(message.instanceId);
         builder.append("\" MessageNumber=\"");
         builder.append(message.messageNumber);
         builder.append("\"></d:AppSequence>");
         builder.append("</s:Header><s:Body><d:ProbeMatches>");
         int i = 0;

         // One ProbeMatch element per entry in matches; an empty list yields an empty ProbeMatches
         // body, which is still sent as an answer.
         for(int count = message.matches.size(); i < count; ++i) {
            ProbeMatch match = message.matches.get(i);
            builder.append("<d:ProbeMatch><a:EndpointReference><a:Address>");
            builder.append(match.address);
            builder.append("</a:Address></a:EndpointReference>");
            discovery.appendTypes(builder, match.types);
            discovery.appendScopes(builder, match.scopes);
            discovery.appendXAddrs(builder, match.xAddrs);
            builder.append("<d:MetadataVersion>");
            builder.append(match.metadataVersion);
            builder.append("</d:MetadataVersion></d:ProbeMatch>");
         }

         builder.append("</d:ProbeMatches>");
         builder.append("</s:Body></s:Envelope>");
         result = builder.toString();
      } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve".equals(message.action)) {
         builder = discovery.newEnvelopeBuilder();
         builder.append("<a:To>");
         builder.append(message.to);
         builder.append("</a:To><a:Action>");
         builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve");
         builder.append("</a:Action><a:MessageID>");
         builder.append(message.messageId);
         builder.append("</a:MessageID>");
         if(message.replyTo.length() > 0) {
            builder.append("<a:ReplyTo>");
            builder.append(message.replyTo);
            builder.append("</a:ReplyTo>");
         }

         builder.append("</s:Header><s:Body><d:Resolve><a:EndpointReference><a:Address>");
         builder.append(message.endpointAddress);
         builder.append("</a:Address></a:EndpointReference></d:Resolve>");
         builder.append("</s:Body></s:Envelope>");
         result = builder.toString();
      } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/ResolveMatches".equals(message.action)) {
         builder = discovery.newEnvelopeBuilder();
         builder.append("<a:To>");
         builder.append(message.to);
         builder.append("</a:To><a:Action>");
         builder.append("http://schemas.xmlsoap.org/ws/2005/04/discovery/ResolveMatches");
         builder.append("</a:Action><a:MessageID>");
         builder.append(message.messageId);
         builder.append("</a:MessageID>");
         builder.append("<a:RelatesTo>");
         builder.append(message.relatesTo);
         builder.append("</a:RelatesTo>");
         builder.append("<d:AppSequence InstanceId=\"");
         builder.append(message.instanceId);
         builder.append("\" MessageNumber=\"");
         builder.append(message.messageNumber);
         builder.append("\"></d:AppSequence>");
         builder.append("</s:Header><s:Body><d:ResolveMatches>");
         // ResolveMatches carries at most one match, the first in the list; further entries are
         // ignored.
         if(message.matches.size() > 0) {
            ProbeMatch match = message.matches.get(0);
            builder.append("<d:ResolveMatch><a:EndpointReference><a:Address>");
            builder.append(match.address);
            builder.append("</a:Address></a:EndpointReference>");
            discovery.appendTypes(builder, match.types);
            discovery.appendScopes(builder, match.scopes);
            discovery.appendXAddrs(builder, match.xAddrs);
            builder.append("<d:MetadataVersion>");
            builder.append(match.metadataVersion);
            builder.append("</d:MetadataVersion></d:ResolveMatch>");
         }

         builder.append("</d:ResolveMatches>");
         builder.append("</s:Body></s:Envelope>");
         result = builder.toString();
      } else {
         result = null;
      }

      return result;
   }

   /**
    * A null list writes nothing, and an empty list writes an empty Types element. Each namespace
    * gets a one-letter prefix that is declared on the Envelope start tag, and the types are
    * written as space-separated prefix:localName tokens, for example "K:Printer b:Scanner".
    */
   public final void appendTypes(StringBuilder builder, List<QualifiedName> types) {
      if(types != null) {
         builder.append("<d:Types>");
         int count = types.size();
         HashMap prefixes = new HashMap();
         HashSet usedPrefixes = new HashSet();
         usedPrefixes.add(Character.valueOf('s'));
         usedPrefixes.add(Character.valueOf('a'));
         usedPrefixes.add(Character.valueOf('d'));

         for(int i = 0; i < count; ++i) {
            QualifiedName type = types.get(i);
            String prefix = (String)prefixes.get(type.namespace);
            // The prefix map lives for one call only, so a namespace seen earlier in the same list
            // reuses its letter, but another call picks a new letter for it.
            if(prefix == null) {
               // pick a random unused letter as the namespace prefix
               char letter;
               do {
                  // index runs from 0 to 51: 0 to 25 give 'A' to 'Z' and 26 to 51 give 'a' to 'z';
                  // for example 27 gives 'a' + 1 = 'b'.
                  int index = (int)(Math.random() * 52.0D);
                  char base;
                  if(index < 26) {
                     base = 'A';
                  } else {
                     base = 'a';
                  }

                  // The do-while repeats until the letter is new to usedPrefixes, which starts
                  // with s, a and d, so at most 49 distinct namespaces per call can get a letter.
                  letter = (char)(base + index % 26);
               } while(!usedPrefixes.add(Character.valueOf(letter)));

               prefix = Character.toString(letter);
               prefixes.put(type.namespace, prefix);
               String namespace = type.namespace;
               // Finds the end of the Envelope start tag written by newEnvelopeBuilder; without
               // that marker the prefix is still used but never declared.
               int insertAt = builder.indexOf("><s:Header>");
               if(insertAt != -1) {
                  // The offsets follow the inserted lengths: " xmlns:" is 7 characters, the prefix
                  // 1, and =\"\" 3, so inserting at +10 puts the namespace between the quotes, for
                  // example ' xmlns:K="urn:x"'.
                  builder.insert(insertAt, " xmlns:");
                  builder.insert(insertAt + 7, prefix);
                  builder.insert(insertAt + 8, "=\"\"");
                  builder.insert(insertAt + 10, namespace);
               }
            }

            // Tokens are separated by single spaces with none after the last, matching how
            // parseMessage splits Types on " ".
            builder.append(prefix);
            builder.append(':');
            builder.append(type.localName);
            if(i < count - 1) {
               builder.append(' ');
            }
         }

         builder.append("</d:Types>");
      }
   }

   /**
    * A null list writes nothing. MatchBy comes from the first scope only, so every scope written
    * in one element shares that rule, and the scope values are joined with single spaces.
    */
   public final void appendScopes(StringBuilder builder, List<Scope> scopes) {
      if(scopes != null) {
         // An empty list still writes "<d:Scopes>" and an empty element, because the count check
         // only guards the MatchBy attribute.
         builder.append("<d:Scopes");
         int count = scopes.size();
         if(count > 0) {
            Scope first = scopes.get(0);
            if(first.matchBy != null && first.matchBy.length() > 0) {
               builder.append(" MatchBy=\"");
               builder.append(first.matchBy);
               builder.append('\"');
            }
         }

         builder.append('>');
         StringBuilder values = new StringBuilder();

         for(int i = 0; i < count; ++i) {
            Scope scope = scopes.get(i);
            values.append(scope.value);
            if(i < count - 1) {
               values.append(' ');
            }
         }

         builder.append(values);
         builder.append("</d:Scopes>");
      }
   }

   /**
    * Writes the transport addresses separated by single spaces; a null list writes nothing and an
    * empty list writes an empty XAddrs element.
    */
   public final void appendXAddrs(StringBuilder builder, List<String> xAddrs) {
      if(xAddrs != null) {
         builder.append("<d:XAddrs>");
         int count = xAddrs.size();

         for(int i = 0; i < count; ++i) {
            builder.append(xAddrs.get(i));
            if(i < count - 1) {
               builder.append(' ');
            }
         }

         builder.append("</d:XAddrs>");
      }
   }

   /**
    * Pulls events from a namespace-aware XML parser and fills a fresh SoapMessage. Start tags
    * record the element's namespace and handle attributes; text events keep the latest text; end
    * tags assign that text to the matching field. Parse and I/O errors are printed and the partly
    * filled message is returned, so callers can get a message with default "" fields.
    */
   public final SoapMessage parseMessage(byte[] data, int length) {
      SoapMessage message = new SoapMessage();
      InputStream stream = null;

      try {
         stream = new ByteArrayInputStream(data, 0, length);
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         factory.setNamespaceAware(true);
         XmlPullParser parser = factory.newPullParser();
         parser.setInput(stream, "UTF-8");
         String namespace = null;
         String text = null;
         String scopesMatchBy = null;

         // namespace holds the namespace of the latest start tag, and end tags are checked against
         // it; for a leaf like a:Action that is the element's own namespace.
         while(true) {
            int event = parser.next();
            // Pull parser event codes: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG and 4 TEXT.
            if(event == 1) {
               break;
            }

            switch(event) {
            case 2:
               String startName = parser.getName();
               namespace = parser.getNamespace();
               if("http://schemas.xmlsoap.org/ws/2004/08/addressing".equals(namespace)) {
                  if("RelatesTo".equals(startName)) {
                     // RelationshipType is a QName such as "d:Suppression"; parseQName resolves
                     // its prefix against the bindings in scope at this tag.
                     String relationshipType = parser.getAttributeValue(null, "RelationshipType");
                     if(relationshipType != null) {
                        message.relationship = this.parseQName(parser, relationshipType, namespace);
                     }
                  }
               } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery".equals(namespace)) {
                  // InstanceId and MessageNumber stay as text; run parses them as longs for the
                  // sequence check.
                  if("AppSequence".equals(startName)) {
                     message.instanceId = parser.getAttributeValue(null, "InstanceId");
                     // SequenceId is read but its value is discarded.
                     parser.getAttributeValue(null, "SequenceId");
                     message.messageNumber = parser.getAttributeValue(null, "MessageNumber");
                  } else if("Scopes".equals(startName)) {
                     scopesMatchBy = parser.getAttributeValue(null, "MatchBy");
                  } else if("ProbeMatches".equals(startName) || "ResolveMatches".equals(startName)) {
                     // parseProbeMatches consumes events up to the matching end tag, so this loop
                     // resumes after the whole match list.
                     message.matches = this.parseProbeMatches(parser);
                  }
               }
               break;
            // An end tag whose element had no text event leaves text null, so trim throws
            // NullPointerException and the catch below ends parsing.
            case 3:
               String endName = parser.getName();
               if(!"http://schemas.xmlsoap.org/ws/2004/08/addressing".equals(namespace)) {
                  if("http://schemas.xmlsoap.org/ws/2005/04/discovery".equals(namespace)) {
                     if("MetadataVersion".equals(endName)) {
                        // The message-level MetadataVersion belongs to Hello; inside ProbeMatches
                        // it is handled by parseProbeMatches instead.
                        message.metadataVersion = text.trim();
                     } else if("Types".equals(endName)) {
                        message.types = new ArrayList<>();
                        // Types are split on single spaces, and each prefix is resolved with the
                        // bindings still in scope at this end tag. For example "K:Printer" with K
                        // bound to urn:x becomes (urn:x, Printer), and a token without a colon
                        // gets an empty namespace. lastIndexOf(':') puts everything before the
                        // last colon into the prefix.
                        String[] tokens = text.split(" ");
                        int tokenCount = tokens.length;

                        for(int i = 0; i < tokenCount; ++i) {
                           String token = tokens[i];
                           int colon = token.lastIndexOf(58);
                           if(colon != -1) {
                              message.types.add(new QualifiedName(parser.getNamespace(token.substring(0, colon)), token.substring(colon + 1)));
                           } else {
                              message.types.add(new QualifiedName("", token));
                           }
                        }
                     } else if("Scopes".equals(endName)) {
                        message.scopes = new ArrayList<>();
                        // Every scope value takes the MatchBy attribute read from the Scopes start
                        // tag, or null when it had none.
                        String[] values = text.split(" ");
                        String matchBy = scopesMatchBy;
                        int valueCount = values.length;

                        for(int i = 0; i < valueCount; ++i) {
                           String value = values[i];
                           message.scopes.add(new Scope(matchBy, value));
                        }
                     } else if("XAddrs".equals(endName)) {
                        message.xAddrs = new ArrayList<>();
                        String[] addresses = text.split(" ");
                        Collections.addAll(message.xAddrs, addresses);
                     }
                  }
               } else if("Action".equals(endName)) {
                  message.action = text.trim();
               } else if("MessageID".equals(endName)) {
                  message.messageId = text.trim();
               } else if("RelatesTo".equals(endName)) {
                  message.relatesTo = text.trim();
               } else if("ReplyTo".equals(endName)) {
                  message.replyTo = text.trim();
               } else if("To".equals(endName)) {
                  message.to = text.trim();
               } else if("Address".equals(endName)) {
                  message.endpointAddress = text.trim();
               }

               // Clearing text after each end tag ties the text to the element just closed rather
               // than to an earlier sibling.
               text = null;
               break;
            case 4:
               text = parser.getText();
            }
         }
      } catch (XmlPullParserException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (NullPointerException e) {
         e.printStackTrace();
         // For a NullPointerException the raw datagram is logged as text, which shows the document
         // whose elements lacked expected text.
         LogHandler.logWarning("XML", new String(data, 0, length, Charsets.DEFAULT));
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

      return message;
   }

   /**
    * Called with the parser on a ProbeMatches or ResolveMatches start tag. It builds one
    * ProbeMatch per ProbeMatch or ResolveMatch element and fills it from its children's end tags.
    * It returns on the list's end tag, or on any exception with the matches collected so far.
    */
   public final List<ProbeMatch> parseProbeMatches(XmlPullParser parser) {
      ArrayList<ProbeMatch> matches = new ArrayList<>();
      String namespace = null;
      String text = null;
      String scopesMatchBy = null;

      try {
         ProbeMatch match = null;
         // Same event codes as parseMessage: 1 ends the document, 2 opens, 3 closes and 4 is text.
         for(int event = parser.next(); event != 1; event = parser.next()) {
            if(event != 2) {
               if(event != 3) {
                  if(event == 4) {
                     text = parser.getText();
                  }
               } else {
                  String name = parser.getName();
                  // As in parseMessage, the namespace checked is that of the latest start tag,
                  // which for a leaf element is its own.
                  if("http://schemas.xmlsoap.org/ws/2004/08/addressing".equals(namespace)) {
                     if("Address".equals(name)) {
                        match.address = text.trim();
                     }
                  } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery".equals(namespace)) {
                     // The end of the list hands control back to parseMessage, which continues
                     // from the next event.
                     if("ProbeMatches".equals(name) || "ResolveMatches".equals(name)) {
                        return matches;
                     }

                     // A match is added only when its own end tag is seen, after all child fields
                     // have been set.
                     if("ProbeMatch".equals(name) || "ResolveMatch".equals(name)) {
                        matches.add(match);
                     } else if("MetadataVersion".equals(name)) {
                        match.metadataVersion = text.trim();
                     } else if("Types".equals(name)) {
                        match.types = new ArrayList<>();
                        String[] tokens = text.split(" ");
                        int tokenCount = tokens.length;

                        for(int i = 0; i < tokenCount; ++i) {
                           String token = tokens[i];
                           int colon = token.lastIndexOf(58);
                           if(colon != -1) {
                              String typeNamespace = parser.getNamespace(token.substring(0, colon));
                              String localName = token.substring(colon + 1);
                              match.types.add(new QualifiedName(typeNamespace, localName));
                           } else {
                              match.types.add(new QualifiedName("", token));
                           }
                        }
                     } else if("Scopes".equals(name)) {
                        match.scopes = new ArrayList<>();
                        String[] values = text.split(" ");
                        String matchBy = scopesMatchBy;
                        int valueCount = values.length;

                        for(int i = 0; i < valueCount; ++i) {
                           String value = values[i];
                           match.scopes.add(new Scope(matchBy, value));
                        }
                     } else if("XAddrs".equals(name)) {
                        match.xAddrs = new ArrayList<>();
                        String[] addresses = text.split(" ");
                        Collections.addAll(match.xAddrs, addresses);
                     }
                  }

                  text = null;
               }
            } else {
               String name = parser.getName();
               namespace = parser.getNamespace();
               if("http://schemas.xmlsoap.org/ws/2005/04/discovery".equals(namespace) && ("ProbeMatch".equals(name) || "ResolveMatch".equals(name))) {
                  match = new ProbeMatch();
               } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery".equals(namespace) && "Scopes".equals(name)) {
                  scopesMatchBy = parser.getAttributeValue(null, "MatchBy");
               }
            }
         }
      } catch (XmlPullParserException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return matches;
   }

   /**
    * getPath returns the decoded path, so an escaped %3F shows up as '?'; the path is cut at the
    * first one, for example "/a%3Fb" gives "/a".
    */
   public static String getPathWithoutQuery(URI uri) {
      String path = uri.getPath();
      int queryStart = path.indexOf(63);
      if(queryStart != -1) {
         path = path.substring(0, queryStart);
      }

      return path;
   }

   private static String[] parseUdpEndpoint(String xAddr) {
      try {
         String[] parts = URI.create(xAddr).getSchemeSpecificPart().split(":");
         String host = parts[0].substring(2);
         String proxyPort = parts[1];
         int slash = parts[1].indexOf(47);
         if(slash != -1) {
            proxyPort = parts[1].substring(0, slash);
         }

         // NumberFormatException is an IllegalArgumentException, so a non-numeric port lands in
         // the first catch and returns null.
         int portNumber = Integer.parseInt(proxyPort);
         if(portNumber < 0 || portNumber > 65535) {
            return null;
         }

         return new String[]{host, proxyPort};
      } catch (IllegalArgumentException e) {
         return null;
      } catch (IndexOutOfBoundsException e) {
         return null;
      } catch (NullPointerException e) {
         return null;
      }
   }

   /**
    * Dispatches a received message by action. ProbeMatches and ResolveMatches record remote
    * services; Probe and Resolve are answered from serviceRegistry by unicast to the sender's
    * address and port; Hello records a service and can turn on suppression; Bye can turn
    * suppression off and removes the service. Any other action is ignored.
    */
   public final void handleMessage(WsDiscovery.SoapMessage message, InetAddress address, int port) {
      Iterator<ProbeMatch> matchIterator;
      if("http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches".equals(message.action)) {
         matchIterator = message.matches.iterator();

         while(true) {
            if(!matchIterator.hasNext()) {
               return;
            }

            ProbeMatch match = matchIterator.next();
            this.addService(match.types, match.scopes, match.xAddrs, match.address);
            // A match without transport addresses cannot be contacted yet, so a Resolve for its
            // endpoint is queued; the ResolveMatches reply then replaces the entry through
            // addService.
            if(match.xAddrs == null || match.xAddrs.size() == 0) {
               // no transport address known yet: ask for it with a Resolve
               String endpoint = match.address;
               WsDiscovery.SoapMessage resolve = new WsDiscovery.SoapMessage();
               resolve.action = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve";
               resolve.to = "urn:schemas-xmlsoap-org:ws:2005:04:discovery";
               resolve.messageId = "urn:uuid:" + UUID.randomUUID().toString();
               resolve.endpointAddress = endpoint;

               try {
                  // While a proxy is known, the Resolve goes unicast to its host and port;
                  // otherwise it is multicast to the WS-Discovery group on port 3702.
                  if(this.suppressed) {
                     String[] proxy = this.suppressionEndpoint;
                     WsDiscovery.MessageSender.enqueue(this.sender, resolve, InetAddress.getByName(proxy[0]), Integer.parseInt(proxy[1]));
                  } else {
                     WsDiscovery.MessageSender.enqueue(this.sender, resolve, InetAddress.getByName("239.255.255.250"), 3702);
                  }
               } catch (NumberFormatException e) {
                  e.printStackTrace();
               } catch (UnknownHostException e) {
                  e.printStackTrace();
               }
            }
         }
      } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/ResolveMatches".equals(message.action)) {
         matchIterator = message.matches.iterator();

         while(matchIterator.hasNext()) {
            ProbeMatch match = matchIterator.next();
            this.addService(match.types, match.scopes, match.xAddrs, match.address);
         }
      } else {
         // An entry matches when every probed type and every probed scope matches it; a null type
         // or scope list in the Probe puts no limit on that part.
         if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe".equals(message.action)) {
            Collection<ServiceEntry> entries = this.serviceRegistry.values();
            List<QualifiedName> probeTypes = message.types;
            List<Scope> probeScopes = message.scopes;
            ArrayList<ServiceEntry> matching = new ArrayList<>();

            nextEntry:
            for(ServiceEntry entry : entries) {
               // every probed type has to be offered by the service
               if(probeTypes != null) {
                  for(QualifiedName probeType : probeTypes) {
                     boolean found = false;
                     Iterator<QualifiedName> typeIterator = entry.types.iterator();

                     while(typeIterator.hasNext()) {
                        QualifiedName serviceType = typeIterator.next();
                        // Types are compared as "namespace:localName" strings, so a null namespace
                        // and an empty one compare as equal.
                        if(QualifiedName.toQualifiedString(probeType).equals(QualifiedName.toQualifiedString(serviceType))) {
                           found = true;
                           break;
                        }
                     }

                     if(!found) {
                        continue nextEntry;
                     }
                  }
               }

               // every probed scope has to match one of the service's scopes
               if(probeScopes != null) {
                  for(Scope probeScope : probeScopes) {
                     boolean found = false;
                     Iterator<Scope> scopeIterator = entry.scopes.iterator();

                     while(scopeIterator.hasNext()) {
                        Scope serviceScope = scopeIterator.next();
                        // URI.create throws IllegalArgumentException for an invalid scope string,
                        // and nothing in this method catches it.
                        URI probeUri = URI.create(probeScope.value);
                        URI serviceUri = URI.create(serviceScope.value);
                        String matchBy = probeScope.matchBy;
                        boolean matches;
                        // A null or empty MatchBy, or the ldap, rfc2396 or uuid rule URIs, all use
                        // the RFC 2396 prefix rule below; strcmp0 compares whole URIs for
                        // equality, and any other rule never matches.
                        if(matchBy != null && !matchBy.equals("")
                              && !matchBy.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/ldap")
                              && !matchBy.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396")
                              && !matchBy.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/uuid")) {
                           // only strcmp0 is supported besides the rfc2396 prefix rule
                           matches = matchBy.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/strcmp0") && probeUri.equals(serviceUri);
                        } else {
                           try {
                              // Scheme and authority must be equal; a URI without scheme or
                              // authority returns null here, which the catch turns into no match.
                              if(!probeUri.getScheme().equals(serviceUri.getScheme()) || !probeUri.getAuthority().equals(serviceUri.getAuthority())) {
                                 matches = false;
                              } else {
                                 String probePath = getPathWithoutQuery(probeUri);
                                 String servicePath = getPathWithoutQuery(serviceUri);
                                 if(probePath.equals(servicePath)) {
                                    matches = true;
                                 } else if(!servicePath.startsWith(probePath)) {
                                    matches = false;
                                 } else {
                                    matches = probePath.endsWith("/") || servicePath.charAt(probePath.length()) == 47;
                                 }
                              }
                           } catch (NullPointerException e) {
                              matches = false;
                           }
                        }

                        if(matches) {
                           found = true;
                           break;
                        }
                     }

                     if(!found) {
                        continue nextEntry;
                     }
                  }
               }

               matching.add(entry);
            }

            String requestId = message.messageId;
            WsDiscovery.SoapMessage response = new WsDiscovery.SoapMessage();
            response.action = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches";
            response.to = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
            response.messageId = "urn:uuid:" + UUID.randomUUID().toString();
            // nextInt(16777214) gives 0 to 16777213, so the InstanceId is 1 to 16777214 and is
            // never 0; each reply starts its own sequence at MessageNumber 1.
            response.instanceId = Integer.toString(1 + random.nextInt(16777214));
            response.messageNumber = "1";
            response.relatesTo = requestId;
            response.matches = new ArrayList<>();
            Iterator<ServiceEntry> entryIterator = matching.iterator();

            while(entryIterator.hasNext()) {
               ServiceEntry entry = entryIterator.next();
               // The entry's messageNumber is sent as the MetadataVersion of the match.
               ProbeMatch match = new ProbeMatch(entry.address, entry.types, entry.scopes, entry.xAddrs, Integer.toString(entry.messageNumber));
               response.matches.add(match);
            }

            // The reply is queued even when nothing matched, so the requester gets an empty
            // ProbeMatches.
            WsDiscovery.MessageSender.enqueue(this.sender, response, address, port);
            return;
         }

         if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve".equals(message.action)) {
            // A Resolve for an endpoint not in serviceRegistry gets no reply.
            ServiceEntry entry = (ServiceEntry)this.serviceRegistry.get(message.endpointAddress);
            if(entry != null) {
               String requestId = message.messageId;
               WsDiscovery.SoapMessage response = new WsDiscovery.SoapMessage();
               response.action = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ResolveMatches";
               response.messageId = "urn:uuid:" + UUID.randomUUID().toString();
               response.instanceId = Integer.toString(entry.instanceId);
               // Each reply for an entry raises its resolveCount, so successive ResolveMatches for
               // one entry carry MessageNumber 1, 2, 3 and so on; the To field stays at its
               // default "".
               int count = entry.resolveCount + 1;
               entry.resolveCount = count;
               response.messageNumber = Integer.toString(count);
               response.relatesTo = requestId;
               response.matches = new ArrayList<>();
               ProbeMatch match = new ProbeMatch(entry.address, entry.types, entry.scopes, entry.xAddrs, Integer.toString(entry.messageNumber));
               response.matches.add(match);
               WsDiscovery.MessageSender.enqueue(this.sender, response, address, port);
            }
         } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello".equals(message.action)) {
            // a suppressing Hello announces a discovery proxy to use instead of multicast
            if(message.relationship != null && "Suppression".equals(message.relationship.localName) && "http://schemas.xmlsoap.org/ws/2005/04/discovery".equals(message.relationship.namespace)
                  && message.xAddrs != null && !message.xAddrs.isEmpty()) {
               String xAddr = message.xAddrs.get(0);
               // Only soap.udp addresses can be used, because the proxy is later reached by UDP on
               // the parsed host and port.
               if(xAddr != null && xAddr.startsWith("soap.udp:")) {
                  String[] proxyEndpoint = parseUdpEndpoint(xAddr);
                  if(proxyEndpoint != null) {
                     this.suppressed = true;
                     this.suppressionEndpoint = proxyEndpoint;
                     this.suppressionAddress = message.endpointAddress;
                  }
               }
            }

            // Every Hello, suppressing or not, is recorded as a remote service.
            this.addService(message.types, message.scopes, message.xAddrs, message.endpointAddress);
         } else if("http://schemas.xmlsoap.org/ws/2005/04/discovery/Bye".equals(message.action)) {
            // suppressionAddress is set only together with suppressed, so it is not null when this
            // equals call runs.
            if(this.suppressed && this.suppressionAddress.equals(message.endpointAddress)) {
               this.suppressed = false;
               this.suppressionEndpoint = null;
               this.suppressionAddress = null;
            }

            String endpoint = message.endpointAddress;
            // The Bye's endpoint is removed whether or not a matching service was recorded.
            synchronized(this.services) {
               this.services.remove(endpoint);
            }
         }

      }
   }

   @Override
   public final void run() {
      while(!this.stopped) {
         try {
            LogHandler.logInfo("WSDiscovery", "WSDiscovery thread started.");
            boolean connected;

            try {
               this.openSocket();
               // The short sleep is an interruption point; an interrupt here counts as a failed
               // connection and the pass goes straight to cleanup.
               Thread.sleep(1L);
               connected = true;
            } catch (IOException e) {
               LogHandler.logWarning("WSDiscovery", e.getMessage());
               connected = false;
            } catch (InterruptedException e) {
               connected = false;
            }

            receiveLoop:
            while(connected && !this.stopped) {
               while(!this.isInterrupted()) {
                  try {
                     // A fresh 65535-byte buffer per datagram fits any UDP payload, and the parsed
                     // message never shares a buffer with the next receive.
                     DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                     this.socket.receive(packet);
                     // stopped is only seen once receive returns, so a stop takes effect with the
                     // next datagram or socket error, and that datagram is dropped.
                     if(this.stopped) {
                        connected = false;
                        continue receiveLoop;
                     }

                     WsDiscovery.SoapMessage message = this.parseMessage(packet.getData(), packet.getLength());
                     String messageId = message.messageId;
                     // IDs already seen, whether received before or sent by this node, are skipped
                     // without handling; the ID is recorded before any further checks.
                     if(!this.seenMessageIds.containsKey(messageId)) {
                        this.seenMessageIds.put(messageId, (Object)null);
                        String instanceId = message.instanceId;
                        // Only messages with a positive numeric InstanceId go through the sequence
                        // check; a non-numeric value throws NumberFormatException, which the catch
                        // below logs before dropping the message.
                        if(instanceId != null && instanceId.length() > 0 && Long.parseLong(instanceId) > 0) {
                           String messageNumber = message.messageNumber;
                           String key = AddressUtil.toAddressString(packet.getAddress()) + ":" + packet.getPort() + ":" + instanceId;
                           if(messageId != null && messageId.length() > 0) {
                              key = key + ":" + messageId;
                           }

                           String lastNumber = (String)this.instanceNumbers.get(key);
                           if(lastNumber == null) {
                              // The first message for a key stores its InstanceId as the baseline
                              // number and is handled; later messages for the key must carry a
                              // MessageNumber greater than the stored value.
                              this.instanceNumbers.put(key, instanceId);
                           } else {
                              // drop messages that are not newer than the last one seen
                              if(messageNumber == null || messageNumber.length() <= 0 || Long.parseLong(messageNumber) <= Long.parseLong(lastNumber)) {
                                 // A stale or unnumbered message is dropped here without reaching
                                 // handleMessage, though its ID is already recorded.
                                 continue;
                              }

                              this.instanceNumbers.put(key, messageNumber);
                           }
                        }

                        this.handleMessage(message, packet.getAddress(), packet.getPort());
                     }
                  } catch (NumberFormatException e) {
                     LogHandler.logWarning("WSDiscovery", "Ignoring message with invalid number: " + e.getMessage());
                  } catch (IOException e) {
                     // After a read error that is not due to stopping, the sender is stopped and
                     // openSocket is retried up to 6 times, 2 seconds apart. If none succeeds, one
                     // more immediate attempt is made and its failure ends the receive loop.
                     // openSocket returns without error when there is no network, which counts as
                     // success here.
                     if(!this.stopped) {
                        LogHandler.logWarning("WSDiscovery", "IOException on read from socket! " + e.getMessage());
                        this.sender.interrupt();
                        this.sender = null;
                        int attempts = 0;
                        boolean reconnected = false;

                        while(true) {
                           if(attempts >= 6) {
                              reconnected = false;
                              break;
                           }

                           ++attempts;

                           try {
                              Thread.sleep(2000L);
                              this.openSocket();
                              reconnected = true;
                              break;
                           } catch (IOException e2) {
                           } catch (InterruptedException e2) {
                              // Re-setting the interrupt flag makes the isInterrupted check of the
                              // inner loop end the receive loop.
                              this.interrupt();
                              break;
                           }
                        }

                        if(!reconnected) {
                           try {
                              this.openSocket();
                              connected = true;
                           } catch (IOException e2) {
                              LogHandler.logWarning("WSDiscovery", "IOException on attempted reconnection! " + e2.getMessage() + "////    Giving up.  Restart the application to reestablish Brightwave Link.");
                              connected = false;
                           }

                           continue receiveLoop;
                        }

                        connected = true;
                        continue receiveLoop;
                     }
                  }
               }

               // Reached when the thread was interrupted; the pass then closes the socket and
               // ends.
               connected = false;
            }

            // Cleanup closes the socket, which ends any blocked receive, stops the sender and
            // releases the multicast lock so the Wi-Fi stack can filter multicast again.
            if(this.socket != null) {
               this.socket.close();
               this.socket = null;
            }

            if(this.sender != null) {
               this.sender.interrupt();
               this.sender = null;
            }

            if(this.multicastLock != null) {
               this.multicastLock.release();
               this.multicastLock = null;
            }

            LogHandler.logInfo("WSDiscovery", "WSDiscovery thread finished.");
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            // sleep until notified, then start over
            while(!this.stopped) {
               // Only a wait that returns normally, through notify or a spurious wakeup, leaves
               // this loop; an interrupt just waits again while not stopped.
               try {
                  synchronized(this) {
                     this.wait();
                  }

                  break;
               } catch (InterruptedException e) {
               }
            }
         }
      }

   }

   /**
    * Replaces any entry for the same address with a new one, so its counters restart; the lists
    * are stored by reference, not copied.
    */
   public final void addService(List<QualifiedName> types, List<Scope> scopes, List<String> xAddrs, String address) {
      synchronized(this.services) {
         ServiceEntry entry = new ServiceEntry(types, scopes, xAddrs, address);
         this.services.put(address, entry);
      }
   }

   /**
    * Resolves a QName attribute value: "d:Suppression" takes its namespace from the parser's
    * binding for d, while a value with no colon keeps the namespace passed in. With more than one
    * colon only the text between the first two becomes the local name.
    */
   public final QualifiedName parseQName(XmlPullParser parser, String value, String namespace) {
      String[] parts = value.split(":");
      String localName;
      if(parts.length == 1) {
         localName = parts[0];
      } else {
         localName = parts[1];
         namespace = parser.getNamespace(parts[0]);
      }

      return new QualifiedName(namespace, localName);
   }

   /**
    * One discovery scope: value is the scope URI and matchBy the rule URI from the Scopes element,
    * or null when none was given.
    */
   public static final class Scope {
      public String matchBy;
      public String value;

      public Scope(String matchBy, String value) {
         this.matchBy = matchBy;
         this.value = value;
      }
   }

   /**
    * A namespace and local name pair for a discovery type; the namespace can be null, and the
    * parser uses "" for unprefixed types.
    */
   public static final class QualifiedName {
      public String namespace;
      public String localName;

      public QualifiedName(String namespace, String localName) {
         this.namespace = namespace;
         this.localName = localName;
      }

      /**
       * Builds "namespace:localName", with null treated as "", for example ":Printer" or
       * "urn:x:Printer"; Probe matching compares types through this string.
       */
      public static String toQualifiedString(WsDiscovery.QualifiedName name) {
         StringBuilder builder = new StringBuilder();
         String namespace;
         if(name.namespace == null) {
            namespace = "";
         } else {
            namespace = name.namespace;
         }

         String localName = name.localName;
         return builder.append(namespace).append(":").append(localName).toString();
      }
   }

   /**
    * Sends queued messages on its own thread. enqueue adds to the queue and wakes the thread; run
    * sends each due message, schedules its retry and removes it once no sends remain. enqueue
    * takes the queue lock and then this thread's monitor, while run never holds both at once.
    */
   public final class MessageSender extends Thread {
      /**
       * Holds PendingMessage objects; it is changed only under its own lock, but run reads its
       * size outside the lock.
       */
      public ArrayList queue;
      /**
       * Tells run whether to poll every 10 ms or to wait for a notify from enqueue.
       */
      public boolean hasPending;

      public MessageSender() {
         this.hasPending = false;
         this.queue = new ArrayList();
         this.start();
      }

      @Override
      public final void run() {
         // Each pass walks the queue from the last index down, so removing the current element
         // does not shift the ones still to be visited.
         while(!this.isInterrupted()) {
            try {
               boolean due;
               // The size is read without the lock; if the queue shrinks meanwhile, get throws
               // IndexOutOfBoundsException, the catch ends the pass and the next pass starts over.
               for(int i = this.queue.size() - 1; i >= 0; --i) {
                  WsDiscovery.PendingMessage pending;
                  synchronized(this.queue) {
                     pending = (WsDiscovery.PendingMessage)this.queue.get(i);
                     if(pending == null) {
                        break;
                     }

                     // Due means strictly before the current time, so a message queued with
                     // nextSendTime equal to now goes out one millisecond later at the earliest.
                     if(pending.nextSendTime < System.currentTimeMillis()) {
                        due = true;
                     } else {
                        due = false;
                     }

                     if(!due) {
                        continue;
                     }
                  }

                  // With no socket nothing is sent and nothing is rescheduled, so the message
                  // stays queued until a socket exists.
                  if(this.getOuter().socket != null) {
                     byte[] bytes = WsDiscovery.buildEnvelope(WsDiscovery.this, pending.message).getBytes();
                     DatagramSocket socket = WsDiscovery.this.socket;
                     DatagramPacket packet = new DatagramPacket(bytes, bytes.length, pending.address, pending.port);
                     socket.send(packet);
                     // Rescheduling happens after every send, so a message goes out remainingSends
                     // times in all; an IOException from send skips it and leaves the message
                     // queued unchanged.
                     WsDiscovery.PendingMessage.scheduleRetry(pending);
                     synchronized(this.queue) {
                        if(pending.remainingSends <= 0) {
                           this.queue.remove(pending);
                        }
                     }
                  }
               }

               synchronized(this.queue) {
                  // Recomputed after every pass, so once the queue is empty the thread stops
                  // polling and waits for enqueue.
                  this.hasPending = this.queue.size() > 0;
               }
            } catch (IOException e) {
            } catch (IndexOutOfBoundsException e) {
            }

            if(!this.isInterrupted()) {
               synchronized(this) {
                  try {
                     // While work remains the thread polls every 10 ms rather than sleeping until
                     // the next due time, so retries run up to about 10 ms late.
                     if(this.hasPending) {
                        try {
                           Thread.sleep(10L);
                        } catch (InterruptedException e) {
                           this.interrupt();
                        }
                     } else {
                        this.wait();
                     }
                  } catch (InterruptedException e) {
                     this.interrupt();
                  }
               }
            }
         }

         // Cleared on exit so a stopped sender does not report queued work.
         this.hasPending = false;
      }

      private WsDiscovery getOuter() {
         return WsDiscovery.this;
      }

      /**
       * Queues a message for the given address and port and wakes the sender. It returns whether
       * the sender thread is alive, or false when the PendingMessage constructor throws
       * UnknownHostException.
       */
      public static boolean enqueue(WsDiscovery.MessageSender sender, WsDiscovery.SoapMessage message, InetAddress address, int port) {
         boolean alive;
         try {
            synchronized(sender.queue) {
               WsDiscovery.PendingMessage pending = sender.getOuter().new PendingMessage(message, address, port);
               sender.queue.add(pending);
               // Recording the outgoing ID means a copy of this message that comes back to run is
               // treated as a duplicate and skipped.
               sender.getOuter().seenMessageIds.put(message.messageId, (Object)null);
               sender.hasPending = true;
               // notify requires holding the sender's monitor, and it ends the wait in run when
               // the queue was empty.
               synchronized(sender) {
                  sender.notify();
               }

               alive = sender.isAlive();
            }
         } catch (UnknownHostException e) {
            e.printStackTrace();
            alive = false;
         }

         return alive;
      }
   }

   /**
    * A queued outgoing message with its own retry schedule: the first send is due at once, later
    * gaps double from a random start and are capped at maxDelay, and the message leaves the queue
    * after remainingSends sends.
    */
   public final class PendingMessage {
      public WsDiscovery.SoapMessage message;
      public InetAddress address;
      public int port;
      /**
       * Time in milliseconds since the epoch, compared with System.currentTimeMillis in the sender
       * loop.
       */
      public long nextSendTime;
      /**
       * Lowered by one per send; at 0 the sender removes the message.
       */
      public int remainingSends;
      /**
       * Doubled before each use, so this first value is never a gap by itself.
       */
      public int currentDelay;
      public int maxDelay;

      /**
       * The UnknownHostException in the signature is why enqueue catches it.
       */
      public PendingMessage(WsDiscovery.SoapMessage message, InetAddress address, int port) throws UnknownHostException {
         this.message = message;
         this.address = address;
         this.port = port;
         this.remainingSends = 5;
         this.maxDelay = 500;
         // nextFloat is in [0, 1), so this gives 25 to just under 125 ms, for example 60 for a
         // float of 0.35.
         this.currentDelay = (int)((random.nextFloat() * 200 + 50) / 2.0F);
         // Adding 0 makes the first send due immediately.
         this.nextSendTime = System.currentTimeMillis() + (long)0;
      }

      /**
       * Doubles the delay, caps it at maxDelay and sets the next send time. Starting from 60: the
       * gaps are 120, 240, 480 and 500 ms, so five sends go out at about 0, 120, 360, 840 and 1340
       * ms.
       */
      public static void scheduleRetry(WsDiscovery.PendingMessage pending) {
         int delay = pending.currentDelay;
         delay *= 2;
         pending.currentDelay = delay;
         // The cap holds currentDelay at 500 from then on, because the next doubling is cut back
         // to 500 again.
         if(delay > pending.maxDelay) {
            delay = pending.maxDelay;
            pending.currentDelay = delay;
         }

         pending.nextSendTime = System.currentTimeMillis() + (long)pending.currentDelay;
         --pending.remainingSends;
      }
   }

   /**
    * One discovery message, used both for parsed input and for messages to build. The string
    * fields default to "" so the envelope builder can append them and call length() without null
    * checks. A null list means the element is left out, and matches stays null unless the body
    * held a match list or a reply sets it.
    */
   public final class SoapMessage {
      public String action;
      public String messageId;
      public String relatesTo;
      public WsDiscovery.QualifiedName relationship;
      public String to;
      public String replyTo;
      public String instanceId;
      public String messageNumber;
      public String endpointAddress;
      public List<QualifiedName> types;
      public List<Scope> scopes;
      public List<String> xAddrs;
      public List<ProbeMatch> matches;
      public String metadataVersion;

      /**
       * matches is not set here and stays null until parseMessage or a reply fills it.
       */
      public SoapMessage() {
         this.action = "";
         this.messageId = "";
         this.relatesTo = "";
         this.relationship = null;
         this.to = "";
         this.replyTo = "";
         this.instanceId = "";
         this.messageNumber = "";
         this.endpointAddress = "";
         this.types = null;
         this.scopes = null;
         this.xAddrs = null;
         this.metadataVersion = "";
      }
   }

   /**
    * One entry of a ProbeMatches or ResolveMatches list, either parsed from a reply or built from
    * a ServiceEntry for sending.
    */
   public final class ProbeMatch {
      public String address;
      public List<QualifiedName> types;
      public List<Scope> scopes;
      public List<String> xAddrs;
      public String metadataVersion;

      /**
       * Used by parseProbeMatches; address stays null until the Address end tag is seen.
       */
      public ProbeMatch() {
         this.types = null;
         this.scopes = null;
         this.xAddrs = null;
         this.metadataVersion = "";
      }

      /**
       * Stores the lists by reference, so a reply built from a ServiceEntry shares that entry's
       * lists.
       */
      public ProbeMatch(String address, List<QualifiedName> types, List<Scope> scopes, List<String> xAddrs, String metadataVersion) {
         this.address = address;
         this.types = types;
         this.scopes = scopes;
         this.xAddrs = xAddrs;
         this.metadataVersion = metadataVersion;
      }
   }

   /**
    * A known service: the remote services in services and the local ones in serviceRegistry both
    * use this shape, keyed by address.
    */
   public final class ServiceEntry {
      public List<QualifiedName> types;
      public List<Scope> scopes;
      public List<String> xAddrs;
      public String address;
      /**
       * Sent as InstanceId in ResolveMatches replies; the constructor sets it to 0.
       */
      public int instanceId;
      /**
       * Raised once per ResolveMatches reply and used as that reply's MessageNumber.
       */
      public int resolveCount = 0;
      /**
       * Sent as the MetadataVersion of matches built from this entry.
       */
      public int messageNumber = 1;

      public ServiceEntry(List<QualifiedName> types, List<Scope> scopes, List<String> xAddrs, String address) {
         this.types = types;
         this.scopes = scopes;
         this.xAddrs = xAddrs;
         this.address = address;
         this.instanceId = 0;
      }
   }
}
