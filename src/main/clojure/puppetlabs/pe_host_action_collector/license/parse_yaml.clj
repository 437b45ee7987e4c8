;; Turns license text written in YAML into a validated keyword map with an added :expired flag.
;; parse-fallback-license runs parse-yaml inside wrap-parse-errors, so any parser or shape failure
;; becomes one invalid-file slingshot throw. It then checks :nodes before :end, and the result is
;; checked against the yaml-license-output schema. Every rejection goes through
;; log-and-throw-invalid-license-file, which logs an error before throwing.
(ns puppetlabs.pe-host-action-collector.license.parse-yaml
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-host-action-collector.utils :as hac-utils]
            [schema.core :as sc]
            [slingshot.slingshot :refer [throw+ try+]])
  (:import [java.time LocalDate ZoneOffset]
           [java.time.format DateTimeFormatter]
           [org.snakeyaml.engine.v2.api Load LoadSettings]))

(defn valid-date-or-empty?
  "if present, is it a string that parses to a date?"
  [item]
  ;; A missing value is accepted; a non-string or unparseable value makes parse throw, which the
  ;; catch turns into false.
  (or (nil? item)
      (try
        (do (.parse DateTimeFormatter/ISO_LOCAL_DATE item)
            true)
        (catch
          Exception _ false))))

(defn log-and-throw-invalid-license-file
  [msg details]
  (log/error (i18n/trs "License file: {0} - {1}" msg details))
  ;; Callers match on :kind; :msg and :details carry the user-facing texts, while the log line uses
  ;; the system-locale variant.
  (throw+ {:kind :puppetlabs.pe-console-middleware.licensing/invalid-file
           :msg msg
           :details details}))

(defn wrap-parse-errors
  "takes a function that will parse the content.  Catches all exceptions and
  transforms them into the appropriate exception"
  [work]
  (try+
    (work)
    (catch Exception e
      (log-and-throw-invalid-license-file
        (i18n/tru "Unable to parse license file")
        (.getMessage e)))))

(defn parse-yaml
  [yaml-string]
  ;; recursive keys are rejected and alias expansion is capped
  (let [settings (.build
                   ;; Recursive keys are turned off and alias expansion inside collections is
                   ;; capped at 50 to limit hostile input.
                   (.setMaxAliasesForCollections
                     (.setAllowRecursiveKeys (LoadSettings/builder) false)
                     50))
        load (Load. settings)
        data (.loadFromString load yaml-string)]
    ;; A top-level scalar or sequence cannot go into a map and throws here, which wrap-parse-errors
    ;; reports as a parse failure; nil becomes {} and then fails the nodes check.
    (hac-utils/keyword-map (into {} data))))

;; Keys not listed are let through unchecked by the sc/Any entry.
(sc/defschema yaml-license-output
  {(sc/optional-key :uuid)   sc/Str
   :nodes                    sc/Int
   (sc/optional-key :start)  sc/Str
   (sc/optional-key :end)    sc/Str
   (sc/optional-key :to)     sc/Str
   :expired                  sc/Bool
   sc/Any                    sc/Any})

(sc/defn parse-fallback-license :- yaml-license-output
  "Given a string, parse the contents of that string as yaml.
   Perform the following validations on the content:
    1.  the content must have a nodes entry that has a positive integer value
    2.  The content can optionally have an end date which must be a date

    If any invalid cases are found, :puppetlabs.pe-console-middleware.licensing/invalid-cert-file is thrown

    In addition, assuming those tests pass, expiration cases may be present:
    1.  (NOT IMPLEMENTED INTENTIONALLY -> ) If start time and end time are both present, start time must be < end time
    2.  If end time is present, end time must be > now
    3.  (NOT IMPLEMENTED INTENTIONALLY -> ) If start time is present start time < now

    In these cases, the result will contain an expired flag that set to true

    The result of the function is a map that contains at least :nodes, but may also contain
    :start, :end, :uuid, :to"
  [yaml-license-data :- sc/Any]
  (let [parse-fn (fn [] (parse-yaml yaml-license-data))
        parse-result (wrap-parse-errors parse-fn)
        nodes (:nodes parse-result)
        end (:end parse-result)]
    ;; pos-int? requires an actual integer above zero, so 0, -3 or the string "5" are rejected.
    (if (pos-int? nodes)
      (if (valid-date-or-empty? end)
        ;; Expired only when end is strictly before today in UTC; an end equal to today's UTC date
        ;; still counts as valid.
        (let [expired (and (not (nil? end)) (.isBefore (LocalDate/parse end DateTimeFormatter/ISO_LOCAL_DATE)
                                                       (LocalDate/now ZoneOffset/UTC)))]
          (assoc parse-result :expired expired))
        (log-and-throw-invalid-license-file
          (i18n/tru "End date is malformed")
          (i18n/tru "End date \"{0}\" was not correctly parsed as an ISO Date" end)))
      (log-and-throw-invalid-license-file
        (i18n/tru "Nodes is malformed")
        (i18n/tru "\"{0}\" is not a positive integer" nodes)))))
