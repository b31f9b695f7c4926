package com.taldavo.android.member.entities.provider.info;

/**
 * Holds a type of topic a provider handles.
 */
public class TopicType {
}
