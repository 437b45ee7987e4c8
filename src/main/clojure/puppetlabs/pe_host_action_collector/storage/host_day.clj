;; Queries on host_day, which holds one row per host and UTC day.
(ns puppetlabs.pe-host-action-collector.storage.host-day
  (:require [clojure.java.jdbc :as jdbc]
            [puppetlabs.pe-host-action-collector.storage :as storage]))

(defn get-host-day-entries
  "Entries ordered by date, earliest first (latest first with :date-order :desc); dates inclusive."
  [db {:keys [start end limit target date-order]}]
  ;; An empty query map returns every row. Within a date, rows are ordered by target.
  (let [[where & params] (storage/where-clause [["date >= ?" start] ["date <= ?" end] ["target = ?" target]])]
    (jdbc/query db (-> [(str "SELECT * FROM host_day" where
                             " ORDER BY date " (if (= :desc date-order) "DESC" "ASC") ", target"
                             (when limit " LIMIT ?"))]
                       (into params)
                       ;; The limit value goes after the filter values, matching the placeholder
                       ;; order.
                       (cond-> limit (conj limit))))))

(defn delete-host-day-entries!
  [db day]
  ;; Removes every host's entry for that one day.
  (jdbc/execute! db ["DELETE FROM host_day WHERE date = ?" day]))

(defn get-hosts-from-host-day-entries
  [db]
  ;; Returns each target once, in alphabetical order.
  (map :target (jdbc/query db ["SELECT DISTINCT target FROM host_day ORDER BY target"])))

(defn create-or-update-host-day-entry!
  "Inserts the entry, or replaces the row with the same target and date."
  [db {:keys [target date first_seen last_seen had_activity removed]}]
  ;; The upsert needs a unique key on (target, date). All four value columns are replaced, so
  ;; callers must pass a complete entry. A nil had_activity or removed is stored as false.
  (jdbc/execute! db [(str "INSERT INTO host_day (target, date, first_seen, last_seen, had_activity, removed)"
                          " VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (target, date) DO UPDATE SET"
                          " first_seen = EXCLUDED.first_seen, last_seen = EXCLUDED.last_seen,"
                          " had_activity = EXCLUDED.had_activity, removed = EXCLUDED.removed")
                     target date first_seen last_seen (boolean had_activity) (boolean removed)]))
