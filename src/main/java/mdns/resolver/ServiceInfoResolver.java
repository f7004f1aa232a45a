/*
 * Resolves one service's details over mDNS through the resolver task base class. The constructor
 * registers the querier as a listener and passes it matching, unexpired cached records right away,
 * so the querier can hold data before any packet is sent. Until the querier has data, each
 * outgoing message carries questions and cached answers for the service name and, once a target
 * host is known, for that host's addresses. Cancelling removes the listener unless the querier is
 * persistent.
 */
package mdns.resolver;

import java.io.IOException;

import javax.jmdns.impl.DNSEntry;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;
import javax.jmdns.impl.tasks.resolver.DNSResolverTask;

public final class ServiceInfoResolver extends DNSResolverTask {
  public final ServiceInfoImpl querier;

  public ServiceInfoResolver(JmDNSImpl logger, ServiceInfoImpl querier) {
    super(logger);
    this.querier = querier;
    // The querier receives the JmDNS instance before any cached record reaches it.
    querier.setDns(this.getDns());

    DNSEntry question = DNSQuestion.newQuestion(querier.getQualifiedName(),
        DNSRecordType.TYPE_ANY, DNSRecordClass.CLASS_IN, false);
    long now = System.currentTimeMillis();
    // Registered before the cache scan, so the querier is already listening when the cached
    // records are handed over.
    this.getDns().addListener(querier, null);
    // Hand every cached, unexpired record that answers the question to the querier.
    for (DNSEntry entry : this.getDns().getCache().getDNSEntryList(question.getName().toLowerCase())) {
      // The cache list is looked up by the lowercased name, but this name check is exact, so an
      // entry whose name differs from the question only in letter case is skipped.
      boolean answers = entry != null && question.isSameType(entry)
          && question.isSameRecordClass(entry) && question.getName().equals(entry.getName());
      if (answers && !entry.isExpired(now)) {
        querier.updateRecord(this.getDns().getCache(), now, entry);
      }
    }
  }

  /**
   * A persistent querier keeps its listener after cancellation; any other querier is unregistered.
   */
  @Override public final boolean cancel() {
    boolean removed = super.cancel();
    if (!querier.isPersistent()) {
      getDns().removeListener(querier);
    }
    return removed;
  }

  /**
   * Uses empty text in place of the instance name when no JmDNS instance is set.
   */
  @Override public final String getName() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceInfoResolver(");
    builder.append(getDns() != null ? getDns().getName() : "");
    builder.append(")");
    return builder.toString();
  }

  /**
   * Adds cached SRV and TXT answers for the service, then A and AAAA answers for its target host.
   * Once the querier is done, the message is returned unchanged. Each cached record is cast to
   * DNSRecord, so a record of any other class throws ClassCastException.
   */
  @Override public final DNSOutgoing addAnswers(DNSOutgoing message) throws IOException {
    if (!querier.hasData()) {
      long now = System.currentTimeMillis();
      message = addAnswer(message, (DNSRecord) getDns().getCache().getDNSEntry(querier.getQualifiedName(),
          DNSRecordType.TYPE_SRV, DNSRecordClass.CLASS_IN), now);
      message = addAnswer(message, (DNSRecord) getDns().getCache().getDNSEntry(querier.getQualifiedName(),
          DNSRecordType.TYPE_TXT, DNSRecordClass.CLASS_IN), now);
      // An empty server name means no target host is known yet, so no A or AAAA answers are added.
      if (querier.getServer().length() > 0) {
        for (DNSEntry record : getDns().getCache().getDNSEntryList(querier.getServer(),
              DNSRecordType.TYPE_A, DNSRecordClass.CLASS_IN)) {
          message = addAnswer(message, (DNSRecord) record, now);
        }
        for (DNSEntry record : getDns().getCache().getDNSEntryList(querier.getServer(),
              DNSRecordType.TYPE_AAAA, DNSRecordClass.CLASS_IN)) {
          message = addAnswer(message, (DNSRecord) record, now);
        }
      }
    }
    return message;
  }

  /**
   * Asks for SRV and TXT on the service name, and for A and AAAA on the server only when the
   * server name is not empty; none of the questions is marked unique, and once the querier has
   * data the message is returned unchanged.
   */
  @Override public final DNSOutgoing addQuestions(DNSOutgoing message) throws IOException {
    if (!querier.hasData()) {
      message = addQuestion(message, DNSQuestion.newQuestion(querier.getQualifiedName(),
          DNSRecordType.TYPE_SRV, DNSRecordClass.CLASS_IN, false));
      message = addQuestion(message, DNSQuestion.newQuestion(querier.getQualifiedName(),
          DNSRecordType.TYPE_TXT, DNSRecordClass.CLASS_IN, false));
      if (querier.getServer().length() > 0) {
        message = addQuestion(message, DNSQuestion.newQuestion(querier.getServer(),
            DNSRecordType.TYPE_A, DNSRecordClass.CLASS_IN, false));
        message = addQuestion(message, DNSQuestion.newQuestion(querier.getServer(),
            DNSRecordType.TYPE_AAAA, DNSRecordClass.CLASS_IN, false));
      }
    }
    return message;
  }

  @Override public final String description() {
    StringBuilder builder = new StringBuilder();
    builder.append("querying service info: ");
    // Prints null in place of a name when querier is null.
    builder.append(querier != null ? querier.getQualifiedName() : "null");
    return builder.toString();
  }
}
