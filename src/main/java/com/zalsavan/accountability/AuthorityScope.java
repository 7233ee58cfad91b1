package com.zalsavan.accountability;

import com.zalsavan.identity.AgentPrincipal;

/**
 * Decides which tools a principal may use; the library's caller hands it in.
 */
public interface AuthorityScope {
    boolean permits(AgentPrincipal principal, String toolName);
}
