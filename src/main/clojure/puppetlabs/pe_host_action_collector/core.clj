;; Turns events into host-day entries: one entry per host and UTC day, whose first_seen and
;; last_seen carry the host's earliest and latest activity known on that day.
(ns puppetlabs.pe-host-action-collector.core
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-host-action-collector.storage.host-day :as host-day])
  (:import (java.time Instant LocalDate ZoneOffset)))

;; A nil a counts as no value yet, so b is returned. On equal instants b is returned too.
(defn- earlier [^Instant a ^Instant b] (if (and a (.isBefore a b)) a b))

(defn- later [^Instant a ^Instant b] (if (and a (.isAfter a b)) a b))

;; The event's instant picks its UTC day. When that day has no entry yet, first_seen comes from the
;; host's latest earlier entry, so it keeps the earliest sighting across days. last_seen only comes
;; from the same day. The row written always has had_activity true and removed false. Every later
;; entry of the host then has its first_seen pulled back if the event is earlier, so a late 07:00
;; event moves first_seen to 07:00 on all following days.
(defn- update-entry-for-event!
  [db {:keys [target date]}]
  (let [day (LocalDate/ofInstant date ZoneOffset/UTC)
        entry (first (host-day/get-host-day-entries db {:start day :end day :target target}))
        previous (when-not entry
                   (first (host-day/get-host-day-entries db {:end (.minusDays day 1) :target target
                                                             :limit 1 :date-order :desc})))]
    (host-day/create-or-update-host-day-entry!
      db {:target target :date day :had_activity true :removed false
          :first_seen (earlier (:first_seen (or entry previous)) date)
          :last_seen (later (:last_seen entry) date)})
    (doseq [later-entry (host-day/get-host-day-entries db {:start (.plusDays day 1) :target target})]
      (host-day/create-or-update-host-day-entry!
        db (-> later-entry
               (update :first_seen earlier date)
               (update :last_seen later date))))))

(defn update-host-day-entries-chain-for-target
  "Applies each event to its target's host-day entries and marks it processed. Events of
   infrastructure nodes are only marked processed."
  [db events infrastructure-nodes]
  ;; Each event is applied in order. An event is marked processed only after its entry update
  ;; returns, so an exception stops the loop and leaves that event and all later ones unprocessed.
  (doseq [{:keys [id target] :as event} events]
    (if (contains? infrastructure-nodes target)
      (log/debug (i18n/trs "Skipping infrastructure node {0}" target))
      (update-entry-for-event! db event))
    (jdbc/execute! db ["UPDATE events SET processed = true WHERE id = ?" id]))
  :processed)
