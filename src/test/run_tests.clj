;; Test runner for clojure-maven-plugin: runs the test namespaces listed in the properties file that
;; the plugin hands in and prints their totals, the number of tests included.
(require 'clojure.test)

(let [props (doto (java.util.Properties.)
              (.load (java.io.FileInputStream. ^String (first *command-line-args*))))
      namespaces (for [[k v] props :when (.startsWith ^String k "ns.")] (symbol v))
      _ (apply require namespaces)
      results (apply clojure.test/run-tests namespaces)]
  (shutdown-agents)
  (println (str "Tests run: " (:test results) ", Assertions: " (:pass results)
                ", Failures: " (:fail results) ", Errors: " (:error results)))
  (System/exit (+ (:fail results) (:error results))))
