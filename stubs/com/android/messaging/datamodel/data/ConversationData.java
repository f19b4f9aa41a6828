// Stand-in for AOSP Messaging's conversation data (the app is not on these machines): the
// conversation's participants, each with the number messages go to.
package com.android.messaging.datamodel.data;

import java.util.ArrayList;
import java.util.List;

public class ConversationData {
    private final Participants participants;

    public ConversationData(List<String> destinations) {
        participants = new Participants(destinations);
    }

    public Participants getParticipants() {
        return participants;
    }

    public static class Participants {
        private final List<Participant> others = new ArrayList<>();

        Participants(List<String> destinations) {
            for (String destination : destinations) others.add(new Participant(destination));
        }

        public List<Participant> getParticipantListExcludingSelf() {
            return others;
        }
    }

    public static class Participant {
        private final String destination;

        Participant(String destination) {
            this.destination = destination;
        }

        public String getSendDestination() {
            return destination;
        }
    }
}
