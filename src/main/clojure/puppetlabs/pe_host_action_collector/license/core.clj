;; Turns license files on disk into a license-output map describing license type, node count,
;; dates, customer and entitlements. verify-and-extract-license-data is the entry point. It first
;; tries the Base64-armoured JSON license through license-file->parsed-json, which relies on
;; decode-license-file to strip the BEGIN/END markers and decode the payload. When that yields nil,
;; it falls back to read-yaml-license, which returns trial-license when the YAML file is absent or
;; its parser raises the invalid-file error. Failures are logged rather than thrown, so nil passes
;; between the steps as the "nothing found" signal.
(ns puppetlabs.pe-host-action-collector.license.core
  (:require [cheshire.core :as json]
            [clojure.string :as clj-string]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.license.parse-yaml :as parse-yaml]
            [puppetlabs.pe-host-action-collector.utils :as utils]
            [schema.core :as sc]
            [slingshot.slingshot :refer [try+]])
  (:import [java.nio.charset StandardCharsets]
           [java.nio.file Files LinkOption Path]
           [java.time Instant]
           [java.util Base64]))

;; Shape every public function here must return. Only :type, :node_count and :entitlements are
;; mandatory, so a fallback license can omit identity and date fields.
(sc/defschema license-output
  {:type  (sc/enum "valid" "invalid" "expired" "none")
   (sc/optional-key :id) sc/Str
   (sc/optional-key :customer) sc/Str
   :node_count sc/Int
   (sc/optional-key :start_date) sc/Str
   (sc/optional-key :end_date) sc/Str
   :entitlements [sc/Str]})

;; Used when no license can be read. Type "none" with 10 nodes and no entitlements satisfies
;; license-output without the optional keys.
(def trial-license
  {:type "none" :node_count 10 :entitlements []})

(sc/defn decode-license-file
  "Reads contents of a file and decodes the Base64 contents. If successful,
   returns JSON-encoded string."
  [path :- Path]
  (cond
    ;; The existence check does not follow symbolic links, so a link is judged by itself rather
    ;; than by its target.
    (not (Files/exists path ksf/nofollow-links))
    ;; log/info returns nil, so this branch and the one below make the function return nil.
    (log/info (i18n/trs "License file at path \"{0}\" does not exist, it cannot be processed.." (.toString path)))

    (not (Files/isReadable path))
    (log/error (i18n/trs "License file at path \"{0}\" is not readable, it cannot be processed." (.toString path)))

    :else
    (do
      (log/info (i18n/trs "Reading license file from \"{0}\" " (.toString path)))
      (try
        (with-open [reader (Files/newBufferedReader path utils/utf-8-charset)]
          ;; Build a string of all the lines in the file
          (let [license-file-string (-> (clj-string/join "" (line-seq reader))
                                        ;; Strip out the BEGIN and END lines and new line characters.
                                        (clj-string/replace "-----BEGIN LICENSE FILE-----" "")
                                        ;; The markers must be removed before decoding because the
                                        ;; basic Base64 decoder throws on characters outside its
                                        ;; alphabet, such as hyphens and spaces.
                                        (clj-string/replace "-----END LICENSE FILE-----" "")
                                        (clj-string/replace "\n" ""))
                decoder (Base64/getDecoder)]
            ;; decode throws IllegalArgumentException on malformed Base64, which the handler below
            ;; catches.
            (String. (.decode decoder license-file-string) StandardCharsets/UTF_8)))
        (catch Exception e
          ;; Logging returns nil, so any read or decode failure reaches the caller as nil.
          (log/info e (i18n/trs "Failed to read file \"{0}\"" (.toString path))))))))

(sc/defn license-file->parsed-json
  "Decodes from base64 and converts a license file's parsed JSON contents in a Clojure map
   in the form {:enc <env> :sig <sig> :alg <alg>}. Returns nil if unsuccessful."
  [license-file-path :- Path]
  (when-let [decoded-license-file (decode-license-file license-file-path)]
    (try
      ;; The true flag keywordizes keys, which lets the caller look up :enc directly.
      (json/parse-string decoded-license-file true)
      (catch Exception e
        (log/error e (i18n/trs "Failed to parse license file as JSON at \"{0}\"." (.toString license-file-path)))))))

(sc/defn read-yaml-license :- license-output
  [path-to-license :- sc/Str]
  ;; An empty LinkOption array means symbolic links are followed here, unlike the check in
  ;; decode-license-file.
  (if (Files/exists (ksf/str->path path-to-license) (into-array LinkOption []))
    (if-let [license-content (slurp path-to-license)]
      (try+
        ;; Only keys named in the destructuring are read from the parser's result; nodes goes
        ;; straight into :node_count.
        (let [{:keys [expired start end to uuid nodes]} (parse-yaml/parse-fallback-license license-content)]
          (log/info (i18n/trs "yaml license found at \"{0}\". Using yaml license" path-to-license))
          ;; Exactly one of the first two clauses applies. For example, expired true with start
          ;; "2020-01-01" gives {:node_count nodes :entitlements [] :type "expired" :start_date
          ;; "2020-01-01"}.
          (cond-> {:node_count nodes
                   :entitlements []}
                  expired (assoc :type "expired")
                  (not expired) (assoc :type "valid")
                  start   (assoc :start_date start)
                  end     (assoc :end_date end)
                  to      (assoc :customer to)
                  uuid    (assoc :id uuid)))

        ;; Catches only a slingshot throw whose map has this :kind. Any other exception propagates
        ;; to the caller.
        (catch [:kind :puppetlabs.pe-console-middleware.licensing/invalid-file] _
          (log/info (i18n/trs "yaml license not found at \"{0}\". Using trial license" path-to-license))
          trial-license))
      (do
        (log/info (i18n/trs "yaml license content empty at \"{0}\"" path-to-license))
        trial-license))
    (do
      (log/info (i18n/trs "yaml license not found at \"{0}\"" path-to-license))
      trial-license)))

(sc/defn verify-and-extract-license-data :- license-output
  "Given a path to a 'new format' license file, and a path to the  YAML license file. Attempt to parse the new file
  format.  If the file isn't present, attempt to parse the  yaml license file.  If neither succeed, return a trial license.
  If the new file format is parseable, return the result.  If the yaml file is parseable and the new file is missing,
  return that."
  [license-file-path :- Path
   yaml-license-path :- sc/Str]
  (try
    (let [license-file-contents (license-file->parsed-json license-file-path)]
      ;; A nil result covers a missing, unreadable, undecodable or non-JSON license file, and all
      ;; of these fall back to YAML.
      (if-not license-file-contents
        (read-yaml-license yaml-license-path)
        (let [decoder (Base64/getDecoder)
              decoded-contents (String. (.decode decoder (:enc license-file-contents)) StandardCharsets/UTF_8)
              ;; The license signature is not verified.
              parsed-contents (json/parse-string decoded-contents true)
              id              (get-in parsed-contents [:data :id])
              start-date      (get-in parsed-contents [:data :attributes :metadata :startDate])
              expiration-date (get-in parsed-contents [:data :attributes :metadata :expirationDate])
              customer        (get-in parsed-contents [:data :attributes :metadata :customer])
              entitlements    (->> (:included parsed-contents)
                                   ;; Filter out the entitlement objects
                                   (filter #(= (:type %) "entitlements"))
                                   ;; Extract the entitlement names
                                   (map #(get-in % [:attributes :code]))
                                   vec)]
          ;; Instant/parse needs an ISO-8601 instant such as "2030-01-01T00:00:00Z". A missing or
          ;; malformed date throws and is handled below. Both branches build the same map except
          ;; for :type.
          (if (.isBefore (Instant/parse expiration-date) (Instant/now))
            {:id id
             :type "expired"
             :start_date      start-date
             :end_date        expiration-date
             :customer        customer
             :node_count      (get-in parsed-contents [:data :attributes :metadata :nodeCount])
             :entitlements    entitlements}
            {:id id
             :type "valid"
             :start_date      start-date
             :end_date        expiration-date
             :customer        customer
             :node_count      (get-in parsed-contents [:data :attributes :metadata :nodeCount])
             :entitlements    entitlements}))))
    ;; This covers failures in the inner decoding and parsing, which log and yield nil instead of a
    ;; license map.
    (catch Exception e
      (log/info e (i18n/trs "Failed to extract data of license file at \"{0}\"." (.toString license-file-path))))))
