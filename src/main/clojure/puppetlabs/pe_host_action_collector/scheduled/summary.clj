;; Builds a zero-argument job that reads log locations from the app config, fetches license data,
;; and passes both to the monthly summary update; any exception is logged rather than thrown.
(ns puppetlabs.pe-host-action-collector.scheduled.summary
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-host-action-collector.scheduled.host-day :as host-day]
            [puppetlabs.pe-host-action-collector.summary :as summary]))

(defn create-update-summary-fn
  [app-config get-license-data]
  ;; License data is fetched again on each call, so every run sees the current license.
  (fn []
    (log/info (i18n/trs "Starting summary processing"))
    (try
      (let [host-day-entry-log-location (get-in app-config [:day-entry :log-location])
            summary-log-location (get-in app-config
                                         [:summary :log-location]
                                         ;; With no summary location configured, a day-entry
                                         ;; location of "logs" gives "logs/summary".
                                         (str host-day-entry-log-location "/summary"))
            day-entry-log-filename-prefix (get-in app-config
                                                  [:day-entry :log-event-archive-filename-prefix]
                                                  host-day/default-host-day-archive-log-filename-prefix)
            license-data (get-license-data)]
        (summary/update-monthly-entries summary-log-location
                                        (:db app-config)
                                        day-entry-log-filename-prefix
                                        host-day-entry-log-location
                                        ;; Missing license keys are passed on as nil.
                                        (:node_count license-data)
                                        (:end_date license-data)))
      ;; Catching here makes a failed run log and return nil instead of throwing out of the job.
      (catch Exception e
        (log/info e (i18n/trs "Caught unexpected exception during summary generation."))))))
