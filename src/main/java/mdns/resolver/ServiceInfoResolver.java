package mdns.resolver;

import java.io.IOException;

import dns.DnsAnswer;
import dns.DnsMessage;
import dns.DnsRecord;
import dns.DnsRecordFactory;
import dns.Querier;
import dns.RequestLogger;
import constants.RecordClass;
import constants.RecordType;

public final class ServiceInfoResolver extends QueryResolver {
  public final Querier querier;

  public ServiceInfoResolver(RequestLogger logger, Querier querier) {
    super(logger);
    this.querier = querier;
    // The querier's state logs through the same logger as this resolver.
    querier.state.logger = this.logger;

    DnsRecord question = DnsRecordFactory.create(querier.name(),
        RecordType.TYPE_ANY, RecordClass.CLASS_IN, false);
    long now = System.currentTimeMillis();
    // The querier is registered with the logger before the cached records are replayed to it.
    this.logger.queriers.add(querier);
    // Hand every cached, unexpired record that answers the question to the querier.
    for (DnsRecord entry : this.logger.cache.getEntries(question.name().toLowerCase())) {
      boolean answers = entry != null && entry.type() == question.type()
          && question.hasSameClass(entry) && question.name().equals(entry.name());
      if (answers && !entry.isExpired(now)) {
        querier.updateRecord(this.logger.cache, now, entry);
      }
    }
  }

  /**
   * A persistent querier stays in the logger's querier list after cancellation. Only a
   * non-persistent one is removed.
   */
  @Override public final boolean cancel() {
    boolean removed = super.cancel();
    if (!querier.persistent) {
      logger.queriers.remove(querier);
    }
    return removed;
  }

  @Override public final String describe() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceInfoResolver(");
    builder.append(logger != null ? logger.name : "");
    builder.append(")");
    return builder.toString();
  }

  /**
   * Adds cached SRV and TXT answers for the service, then A and AAAA answers for its target host.
   * Once the querier is done, the message is returned unchanged. Each cached record is cast to
   * DnsAnswer, so a record of any other class throws ClassCastException.
   */
  @Override public final DnsMessage addAnswers(DnsMessage message) throws IOException {
    if (!querier.isDone()) {
      long now = System.currentTimeMillis();
      message = addAnswer(message, (DnsAnswer) logger.cache.getServiceRecord(querier.name(),
          RecordType.TYPE_SRV, RecordClass.CLASS_IN), now);
      message = addAnswer(message, (DnsAnswer) logger.cache.getServiceRecord(querier.name(),
          RecordType.TYPE_TXT, RecordClass.CLASS_IN), now);
      // An empty target name means there is no host to look up, so address records are skipped.
      if (querier.targetName().length() > 0) {
        for (DnsRecord record : logger.cache.getRecordsOfType(querier.targetName(),
              RecordType.TYPE_A, RecordClass.CLASS_IN)) {
          message = addAnswer(message, (DnsAnswer) record, now);
        }
        for (DnsRecord record : logger.cache.getRecordsOfType(querier.targetName(),
              RecordType.TYPE_AAAA, RecordClass.CLASS_IN)) {
          message = addAnswer(message, (DnsAnswer) record, now);
        }
      }
    }
    return message;
  }

  /**
   * Asks for the same four record sets that addAnswers supplies. Once the querier is done, no
   * questions are added.
   */
  @Override public final DnsMessage addQuestions(DnsMessage message) throws IOException {
    if (!querier.isDone()) {
      message = addQuestion(message, DnsRecordFactory.create(querier.name(),
          RecordType.TYPE_SRV, RecordClass.CLASS_IN, false));
      message = addQuestion(message, DnsRecordFactory.create(querier.name(),
          RecordType.TYPE_TXT, RecordClass.CLASS_IN, false));
      if (querier.targetName().length() > 0) {
        message = addQuestion(message, DnsRecordFactory.create(querier.targetName(),
            RecordType.TYPE_A, RecordClass.CLASS_IN, false));
        message = addQuestion(message, DnsRecordFactory.create(querier.targetName(),
            RecordType.TYPE_AAAA, RecordClass.CLASS_IN, false));
      }
    }
    return message;
  }

  @Override public final String describeQuery() {
    StringBuilder builder = new StringBuilder();
    builder.append("querying service info: ");
    builder.append(querier != null ? querier.name() : "null");
    return builder.toString();
  }
}
