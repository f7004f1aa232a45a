package mdns.resolver;

import java.io.IOException;
import java.util.Collection;

import service.ServiceEntry;
import dns.DnsAnswer;
import dns.DnsMessage;
import dns.DnsRecordFactory;
import dns.RequestLogger;
import constants.RecordClass;
import constants.RecordType;

public final class ServiceResolver extends QueryResolver {
  public final String serviceName;

  public ServiceResolver(RequestLogger logger, String serviceName) {
    super(logger);
    this.serviceName = serviceName;
  }

  @Override public final String describe() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceResolver(");
    builder.append(logger != null ? logger.name : "");
    builder.append(")");
    return builder.toString();
  }

  /**
   * Answers with one PTR per registered service, from its domain to its instance name, with a TTL
   * of 3600 seconds (one hour). The cast assumes every value in services is a ServiceEntry.
   */
  @Override public final DnsMessage addAnswers(DnsMessage message) throws IOException {
    long now = System.currentTimeMillis();
    for (ServiceEntry se : (Collection<ServiceEntry>) logger.services.values()) {
      message = addAnswer(message, new DnsAnswer.Pointer(se.getDomain(),
          RecordClass.CLASS_IN, false, 3600, se.getInstanceName()), now);
    }
    return message;
  }

  /**
   * Asks only for the PTR records of serviceName.
   */
  @Override public final DnsMessage addQuestions(DnsMessage message) throws IOException {
    return addQuestion(message, DnsRecordFactory.create(serviceName,
        RecordType.TYPE_PTR, RecordClass.CLASS_IN, false));
  }

  @Override public final String describeQuery() { return "querying service"; }
}
