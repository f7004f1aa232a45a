/*
 * Runs an mDNS browse for one service type. Each outgoing query asks a single PTR question for
 * serviceName, and addAnswers attaches a pointer record for every service that this JmDNS instance
 * has registered.
 */
package mdns.resolver;

import java.io.IOException;
import java.util.Collection;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;
import javax.jmdns.impl.tasks.resolver.DNSResolverTask;

public final class ServiceResolver extends DNSResolverTask {
  public final String serviceName;

  public ServiceResolver(JmDNSImpl logger, String serviceName) {
    super(logger);
    this.serviceName = serviceName;
  }

  /**
   * Uses empty text in place of the instance name when no JmDNS instance is set.
   */
  @Override public final String getName() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceResolver(");
    builder.append(getDns() != null ? getDns().getName() : "");
    builder.append(")");
    return builder.toString();
  }

  /**
   * Answers with one PTR per registered service, from its domain to its instance name, with a TTL
   * of 3600 seconds (one hour).
   */
  @Override public final DNSOutgoing addAnswers(DNSOutgoing message) throws IOException {
    // All answers share one timestamp taken before the loop; when no services are registered, the
    // message is returned unchanged.
    long now = System.currentTimeMillis();
    for (ServiceInfo se : (Collection<ServiceInfo>) getDns().getServices().values()) {
      message = addAnswer(message, new DNSRecord.Pointer(se.getType(),
          DNSRecordClass.CLASS_IN, false, 3600, se.getQualifiedName()), now);
    }
    return message;
  }

  /**
   * The question is added on every call, unlike in ServiceInfoResolver, which stops asking once
   * its querier has data.
   */
  @Override public final DNSOutgoing addQuestions(DNSOutgoing message) throws IOException {
    return addQuestion(message, DNSQuestion.newQuestion(serviceName,
        DNSRecordType.TYPE_PTR, DNSRecordClass.CLASS_IN, false));
  }

  @Override public final String description() { return "querying service"; }
}
